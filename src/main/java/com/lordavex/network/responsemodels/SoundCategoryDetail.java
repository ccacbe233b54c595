/*
 * Parcelable model of a sound track entry with an optional nested set of external links. The outer
 * writeToParcel writes its fields in its own order, starting with id rather than following
 * declaration order. It passes the nested links to writeParcelable, and the Parcel constructor
 * mirrors this with readParcelable. Each of the two classes has its own CREATOR for rebuilding
 * instances.
 */
package com.lordavex.network.responsemodels;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SoundCategoryDetail implements Parcelable {
    public String description;
    public SoundExternalLinks external_links;
    public int id;
    public String name;
    public String photo;
    public int duration;
    public String file;

    public static class SoundExternalLinks implements Parcelable{
        public static final int SPOTIFY = 0;
        public static final int YOUTUBE = 1;

        /**
         * SOURCE retention means this annotation is dropped at compile time and cannot be seen at
         * runtime.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ExternalSoundLinks {
        }

        public String itunes;
        public String spotify;
        public String youtube;


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.itunes);
            dest.writeString(this.spotify);
            dest.writeString(this.youtube);
        }

        public SoundExternalLinks() {
        }

        protected SoundExternalLinks(Parcel in) {
            this.itunes = in.readString();
            this.spotify = in.readString();
            this.youtube = in.readString();
        }

        public static final Creator<SoundExternalLinks> CREATOR = new Creator<SoundExternalLinks>() {
            @Override
            public SoundExternalLinks createFromParcel(Parcel source) {
                return new SoundExternalLinks(source);
            }

            @Override
            public SoundExternalLinks[] newArray(int size) {
                return new SoundExternalLinks[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This sequence is the wire order: id, name, description, photo, links, duration, file. The
     * Parcel constructor must read in the same sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.photo);
        // writeParcelable records the class name ahead of the data, so a null external_links is
        // written as a marker and read back as null.
        dest.writeParcelable(this.external_links, flags);
        dest.writeInt(this.duration);
        dest.writeString(this.file);
    }

    public SoundCategoryDetail() {
    }

    protected SoundCategoryDetail(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.description = in.readString();
        this.photo = in.readString();
        // The class loader lets readParcelable find SoundExternalLinks by the name written
        // alongside it.
        this.external_links = in.readParcelable(SoundExternalLinks.class.getClassLoader());
        this.duration = in.readInt();
        this.file = in.readString();
    }

    public static final Creator<SoundCategoryDetail> CREATOR = new Creator<SoundCategoryDetail>() {
        @Override
        public SoundCategoryDetail createFromParcel(Parcel source) {
            return new SoundCategoryDetail(source);
        }

        @Override
        public SoundCategoryDetail[] newArray(int size) {
            return new SoundCategoryDetail[size];
        }
    };
}
