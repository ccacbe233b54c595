/*
 * Gathers everything sent with a new post: mentions, topic data, titles, file name, flags and
 * optional audio and filter ids. writeToParcel writes each field in a fixed sequence, and the
 * protected Parcel constructor reads them back in exactly that sequence, so adding or reordering a
 * field means changing both methods together.
 */
package com.lordavex.network.requestmodels;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SendPostRequest implements Parcelable {
    public List<MentionPost> mentions;
    public ArrayList<Integer> topic_categories;
    public String topic_title;
    public String filename;
    public String post_title;
    public String description;
    public int anonymous;
    public String video_info;
    public int topic_id;
    public int from_filter;

    /**
     * These are boxed so they can be absent; they are written with writeValue, which keeps null
     * apart from zero.
     */
    public Integer external_audio_id;
    public Integer color_filter;
    public int audioPitchOption;

    public SendPostRequest() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is a contract with the Parcel constructor; if one side shifts, every
        // later field is read from the wrong place.
        dest.writeTypedList(this.mentions);
        // writeList tags each Integer with its type, which readList needs in order to decode it.
        dest.writeList(this.topic_categories);
        dest.writeString(this.topic_title);
        dest.writeString(this.filename);
        dest.writeString(this.post_title);
        dest.writeString(this.description);
        dest.writeInt(this.anonymous);
        dest.writeString(this.video_info);
        dest.writeInt(this.topic_id);
        dest.writeInt(this.from_filter);
        dest.writeValue(this.external_audio_id);
        dest.writeValue(this.color_filter);
        dest.writeInt(this.audioPitchOption);
    }

    protected SendPostRequest(Parcel in) {
        this.mentions = in.createTypedArrayList(MentionPost.CREATOR);
        // readList appends into an existing list, so one must be created first; a list written as
        // null comes back empty, not null.
        this.topic_categories = new ArrayList<Integer>();
        in.readList(this.topic_categories, Integer.class.getClassLoader());
        this.topic_title = in.readString();
        this.filename = in.readString();
        this.post_title = in.readString();
        this.description = in.readString();
        this.anonymous = in.readInt();
        this.video_info = in.readString();
        this.topic_id = in.readInt();
        this.from_filter = in.readInt();
        // readValue returns null for a null that was written, so the cast keeps a missing id as
        // null instead of 0.
        this.external_audio_id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.color_filter = (Integer) in.readValue(Integer.class.getClassLoader());
        this.audioPitchOption = in.readInt();
    }

    public static final Creator<SendPostRequest> CREATOR = new Creator<SendPostRequest>() {
        @Override
        public SendPostRequest createFromParcel(Parcel source) {
            return new SendPostRequest(source);
        }

        @Override
        public SendPostRequest[] newArray(int size) {
            return new SendPostRequest[size];
        }
    };
}
