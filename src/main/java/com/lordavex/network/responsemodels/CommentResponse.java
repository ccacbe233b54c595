/*
 * Gson reads the comments answer into a throwaway CommentResponse, and its comments list is copied
 * over. Each Comment carries its author and mentions. Mention and Object are Parcelable so
 * mentions can be passed in a Parcel: Mention writes its nested Object, and Object writes its
 * User.
 */
package com.lordavex.network.responsemodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Comments of a post. The nested class Object shadows java.lang.Object in this file.
 */
public class CommentResponse {

    public List<Comment> comments;

    /**
     * A missing comments key leaves comments null. For a null or empty json string Gson returns
     * null, and the copy then throws NullPointerException.
     */
    public CommentResponse(String json) {
        CommentResponse tmp = new GsonBuilder().create().fromJson(json, new TypeToken<CommentResponse>() {
        }.getType());

        this.comments = tmp.comments;
    }

    public static class Comment {
        public int id;
        public String content;
        /**
         * Seconds since the comment was written.
         */
        public long elapsed_time;
        public Owner owner;
        public List<Mention> mentions;
    }

    /**
     * A mention inside a comment or a post description: offset and length mark the text it
     * covers, object.user is the user it points to.
     */
    public static class Mention implements Parcelable {
        public int offset;
        public int length;
        public String type;
        public String text;
        public Object object;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the Parcel constructor below exactly, because a Parcel
            // keeps no field names.
            dest.writeInt(this.offset);
            dest.writeInt(this.length);
            dest.writeString(this.type);
            dest.writeString(this.text);
            // object may be null; writeParcelable then writes a null marker and readParcelable
            // gives back null.
            dest.writeParcelable(this.object, flags);
        }

        public Mention() {
        }

        protected Mention(Parcel in) {
            this.offset = in.readInt();
            this.length = in.readInt();
            this.type = in.readString();
            this.text = in.readString();
            // Object.class here is the nested Object, so its class loader is used to find its
            // CREATOR.
            this.object = in.readParcelable(Object.class.getClassLoader());
        }

        /**
         * A Parcel looks up this static CREATOR field by name to rebuild Mentions and arrays of
         * them.
         */
        public static final Creator<Mention> CREATOR = new Creator<Mention>() {
            @Override
            public Mention createFromParcel(Parcel source) {
                return new Mention(source);
            }

            @Override
            public Mention[] newArray(int size) {
                return new Mention[size];
            }
        };
    }

    public static class Object implements Parcelable {
        public User user;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(this.user, flags);
        }

        public Object() {
        }

        protected Object(Parcel in) {
            // Read with User's class loader; writeParcelable above requires User to be Parcelable.
            this.user = in.readParcelable(User.class.getClassLoader());
        }

        public static final Creator<Object> CREATOR = new Creator<Object>() {
            @Override
            public Object createFromParcel(Parcel source) {
                return new Object(source);
            }

            @Override
            public Object[] newArray(int size) {
                return new Object[size];
            }
        };
    }
}
