/*
 * Holds one post as Gson fills it from a server answer, with field names matching the JSON keys,
 * plus the client-only isPlayIconAnimated flag. writeToParcel flattens the whole post into an
 * Android Parcel, including its owner, topic, mentions, privacy settings and external audio, and
 * the Parcel constructor rebuilds it through CREATOR. Privacy and Setting are nested Parcelables
 * that follow the same pattern, so a post parcels as one tree.
 */
package com.lordavex.network.responsemodels;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Post implements Parcelable {
    public int id;
    public Owner owner;
    public Topic topic;
    public String thumbnail;
    public String video;
    public String download_link;
    public String description;
    public String video_info;
    /**
     * Seconds since the post was shared.
     */
    public long elapsed_time;
    public int like_count;
    public int comment_count;
    public int view_count;
    public boolean liked;
    public boolean favorited;
    public boolean featured;
    public List<CommentResponse.Mention> mentions;
    public Privacy privacy;
    public SoundCategoryDetail external_audio;

    /**
     * Set by the feed once the play icon of this post has been animated; not sent by the server.
     */
    public boolean isPlayIconAnimated;

    /**
     * What the owner allows on this post: whether it may be commented on and shared, and why not.
     */
    public static class Privacy implements Parcelable {
        public Setting comment;
        public Setting share;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Each Setting goes through writeParcelable, which records its class name first, so a
            // null comment or share comes back as null.
            dest.writeParcelable(this.comment, flags);
            dest.writeParcelable(this.share, flags);
        }

        public Privacy() {
        }

        protected Privacy(Parcel in) {
            // Reads follow the write order, comment first and then share, and Setting's class
            // loader lets readParcelable find Setting.CREATOR.
            this.comment = in.readParcelable(Setting.class.getClassLoader());
            this.share = in.readParcelable(Setting.class.getClassLoader());
        }

        public static final Creator<Privacy> CREATOR = new Creator<Privacy>() {
            @Override
            public Privacy createFromParcel(Parcel source) {
                return new Privacy(source);
            }

            @Override
            public Privacy[] newArray(int size) {
                return new Privacy[size];
            }
        };
    }

    /**
     * A single on/off setting with its reason text; it parcels as one byte for on, followed by
     * reason.
     */
    public static class Setting implements Parcelable {
        public boolean on;
        public String reason;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte(this.on ? (byte) 1 : (byte) 0);
            dest.writeString(this.reason);
        }

        public Setting() {
        }

        protected Setting(Parcel in) {
            // Any nonzero byte reads as true, matching the 1 or 0 written above.
            this.on = in.readByte() != 0;
            this.reason = in.readString();
        }

        public static final Creator<Setting> CREATOR = new Creator<Setting>() {
            @Override
            public Setting createFromParcel(Parcel source) {
                return new Setting(source);
            }

            @Override
            public Setting[] newArray(int size) {
                return new Setting[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The constructor reads the fields back in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeParcelable(this.owner, flags);
        dest.writeParcelable(this.topic, flags);
        dest.writeString(this.thumbnail);
        dest.writeString(this.video);
        dest.writeString(this.download_link);
        dest.writeString(this.description);
        dest.writeString(this.video_info);
        // Written as a long to match the readLong in the constructor; mixing int and long calls
        // would misalign every field after it.
        dest.writeLong(this.elapsed_time);
        dest.writeInt(this.like_count);
        dest.writeInt(this.comment_count);
        dest.writeInt(this.view_count);
        dest.writeByte(this.liked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.favorited ? (byte) 1 : (byte) 0);
        dest.writeByte(this.featured ? (byte) 1 : (byte) 0);
        // writeTypedList stores the count and then each Mention without its class name, which is
        // why the read side must pass Mention.CREATOR explicitly.
        dest.writeTypedList(this.mentions);
        dest.writeParcelable(this.privacy, flags);
        dest.writeParcelable(this.external_audio, flags);
        // The client-only animation flag is parcelled last, so a rebuilt post keeps the state the
        // feed set.
        dest.writeByte(this.isPlayIconAnimated ? (byte) 1 : (byte) 0);
    }

    public Post() {
    }

    protected Post(Parcel in) {
        // A new field needs its write and its read at the same position in both methods, or every
        // later field reads the wrong bytes.
        this.id = in.readInt();
        this.owner = in.readParcelable(Owner.class.getClassLoader());
        this.topic = in.readParcelable(Topic.class.getClassLoader());
        this.thumbnail = in.readString();
        this.video = in.readString();
        this.download_link = in.readString();
        this.description = in.readString();
        this.video_info = in.readString();
        this.elapsed_time = in.readLong();
        this.like_count = in.readInt();
        this.comment_count = in.readInt();
        this.view_count = in.readInt();
        this.liked = in.readByte() != 0;
        this.favorited = in.readByte() != 0;
        this.featured = in.readByte() != 0;
        // Returns null when a null list was written, so mentions may be null after a round trip as
        // well as when the JSON lacks it.
        this.mentions = in.createTypedArrayList(CommentResponse.Mention.CREATOR);
        this.privacy = in.readParcelable(Privacy.class.getClassLoader());
        this.external_audio = in.readParcelable(SoundCategoryDetail.class.getClassLoader());
        this.isPlayIconAnimated = in.readByte() != 0;
    }

    /**
     * Android finds this CREATOR by its name to rebuild posts, and arrays of posts, from a Parcel.
     */
    public static final Parcelable.Creator<Post> CREATOR = new Parcelable.Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel source) {
            return new Post(source);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };
}
