package com.lordavex.network.responsemodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of posts, with the paging meta and the suggested users shown between them.
 */
public class FeedResponse {

    public List<Post> posts;

    public JSONObject meta;

    public Suggested suggested;

    /**
     * Gson fills posts and suggested; meta and suggested.meta.next are read with org.json, as
     * Gson cannot fill a JSONObject. A missing meta is printed and leaves meta null.
     */
    public FeedResponse(String json) {
        FeedResponse data = new GsonBuilder().create().fromJson(json, new TypeToken<FeedResponse>() {
        }.getType());

        this.posts = data.posts;
        this.suggested = data.suggested;

        try {
            JSONObject parent = new JSONObject(json);
            if (this.suggested != null && this.suggested.meta != null) {
                this.suggested.meta.next = parent.getJSONObject("suggested").getJSONObject("meta").optJSONObject("next");
            }
            this.meta = parent.getJSONObject("meta");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public FeedResponse(List<Post> posts) {
        this.posts = posts;
    }

    /**
     * Meta of the suggested users: next is the cursor of their next page, location the place of
     * the suggestion card in the feed.
     */
    public static class Meta implements Parcelable {
        public JSONObject next;
        public int location;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // next is parcelled as its JSON text, null as null.
            dest.writeString(this.next != null ? this.next.toString() : null);
            dest.writeInt(this.location);
        }

        public Meta() {
        }

        protected Meta(Parcel in) {
            String nextJson = in.readString();
            if (nextJson != null) {
                try {
                    this.next = new JSONObject(nextJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            this.location = in.readInt();
        }

        public static final Creator<Meta> CREATOR = new Creator<Meta>() {
            @Override
            public Meta createFromParcel(Parcel source) {
                return new Meta(source);
            }

            @Override
            public Meta[] newArray(int size) {
                return new Meta[size];
            }
        };
    }
}
