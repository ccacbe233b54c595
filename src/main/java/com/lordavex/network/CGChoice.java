/*
 * Holds three strings (id, repr, chosen) as an Android Parcelable. writeToParcel packs them into
 * one string array, and CREATOR rebuilds an instance through the Parcel constructor, which reads
 * them back in the same order.
 */
package com.lordavex.network;

import android.os.Parcel;
import android.os.Parcelable;

public class CGChoice implements Parcelable {
	/**
	 * Both overridden methods delegate to the typed helpers, so unmarshalling always goes through
	 * the Parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
	
	    public CGChoice fromParcel(Parcel source) {
	        return new CGChoice(source);
	    }
	
	    public CGChoice[] newChoiceArray(int size) {
	        return new CGChoice[size];
	    }
	
		@Override
		public CGChoice createFromParcel(Parcel source) {
			return fromParcel(source);
		}
	
		@Override
		public Object[] newArray(int size) {
			return newChoiceArray(size);
		}
	};

	private String id;
	private String repr;
	private String chosen;
	
	public CGChoice () {}
	
	public CGChoice(Parcel source) {
		// readStringArray fills a preallocated array, so its length must equal the three written
		// by writeToParcel.
		String[] str = new String[3];
		source.readStringArray(str);

		this.id = str[0];
		this.repr = str[1];
		this.chosen = str[2];
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must stay in step with the indexes read in the Parcel constructor.
		String[] str = {id, repr, chosen};
		dest.writeStringArray(str);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRepr() {
		return repr;
	}

	public void setRepr(String repr) {
		this.repr = repr;
	}

	public String getChosen() {
		return chosen;
	}

	public void setChosen(String chosen) {
		this.chosen = chosen;
	}
}
