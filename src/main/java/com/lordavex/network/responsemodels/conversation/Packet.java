/*
 * One chat packet, parsed from JSON or carried in an Android Parcel. It keeps one payload field
 * per packet type, each under the same JSON key as its PACKET_TYPE constant, along with owner
 * type, elapsed time, the two type strings and id. isValidPacketType checks a type string against
 * the six known types. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.lordavex.network.responsemodels.conversation;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Packet implements Parcelable {

    /**
     * Returns true only on an exact, case-sensitive match with one of the six PACKET_TYPE
     * constants. Null or an unknown type such as "video_message" gives false.
     */
    public static boolean isValidPacketType(String packetType) {
        boolean isValid = false;
        String[] validPacketTypes = new String[]{
                PACKET_TYPE_TEXT_MESSAGE,
                PACKET_TYPE_SYSTEM_MESSAGE,
                PACKET_TYPE_BIO_MESSAGE,
                PACKET_TYPE_PHOTO_MESSAGE,
                PACKET_TYPE_SNAP_VIDEO_MESSAGE,
                PACKET_TYPE_SNAP_PICTURE_MESSAGE,
        };
        for (String type : validPacketTypes) {
            if (type.equals(packetType)) {
                isValid = true;
                break;
            }
        }
        return isValid;
    }

    public static final String PACKET_TYPE_TEXT_MESSAGE = "text_message";
    public static final String PACKET_TYPE_SYSTEM_MESSAGE = "system_message";
    public static final String PACKET_TYPE_BIO_MESSAGE = "bio";
    public static final String PACKET_TYPE_PHOTO_MESSAGE = "picture_message";
    public static final String PACKET_TYPE_SNAP_VIDEO_MESSAGE = "snap_video_message";
    public static final String PACKET_TYPE_SNAP_PICTURE_MESSAGE = "snap_picture_message";

    /**
     * Codes stored in ownerType. UNKNOWN is 0, which is the value the int field keeps when the
     * JSON has no owner_type.
     */
    public static final int CONVERSATION_PACKET_OWNER_TYPE_UNKNOWN = 0;
    public static final int CONVERSATION_PACKET_OWNER_TYPE_SYSTEM = 1;
    public static final int CONVERSATION_PACKET_OWNER_TYPE_SELF = 2;
    public static final int CONVERSATION_PACKET_OWNER_TYPE_CONVERSATION_USER = 3;

    @SerializedName("text_message")
    @Expose
    public TextMessage textMessage;
    @SerializedName("system_message")
    @Expose
    public SystemMessage systemMessage;
    @SerializedName("bio")
    @Expose
    public BioMessage bioMessage;
    @SerializedName("picture_message")
    @Expose
    public PictureMessage pictureMessage;
    /**
     * Plain int, so a missing owner_type parses as 0, the UNKNOWN code, never as null.
     */
    @SerializedName("owner_type")
    @Expose
    public int ownerType;
    @SerializedName("elapsed_time")
    @Expose
    public Long elapsedTime;
    @SerializedName("human_readable_type")
    @Expose
    public String humanReadableType;
    @SerializedName("type")
    @Expose
    public String type;
    @SerializedName("id")
    @Expose
    public Long id;
    @SerializedName("snap_video_message")
    @Expose
    public SnapVideoMessage snapVideoMessage;
    @SerializedName("snap_picture_message")
    @Expose
    public SnapPictureMessage snapPictureMessage;

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Fixed order: owner type, elapsed time, the two type strings, id, then the six payloads;
        // the Parcel constructor reads in exactly this order. writeValue and writeParcelable both
        // record null, so an absent payload comes back as null.
        parcel.writeInt(ownerType);
        parcel.writeValue(elapsedTime);
        parcel.writeString(humanReadableType);
        parcel.writeString(type);
        parcel.writeValue(id);
        parcel.writeParcelable(textMessage, i);
        parcel.writeParcelable(systemMessage, i);
        parcel.writeParcelable(bioMessage, i);
        parcel.writeParcelable(pictureMessage, i);
        parcel.writeParcelable(snapVideoMessage, i);
        parcel.writeParcelable(snapPictureMessage, i);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Packet() {
    }

    protected Packet(Parcel parcel) {
        ownerType = parcel.readInt();
        // Each readValue and readParcelable is given the class loader of the expected type, so the
        // Parcel can resolve that type when it reads it back.
        elapsedTime = (Long)parcel.readValue(Long.class.getClassLoader());
        humanReadableType = parcel.readString();
        type = parcel.readString();
        id = (Long)parcel.readValue(Long.class.getClassLoader());
        textMessage = parcel.readParcelable(TextMessage.class.getClassLoader());
        systemMessage = parcel.readParcelable(SystemMessage.class.getClassLoader());
        bioMessage = parcel.readParcelable(BioMessage.class.getClassLoader());
        pictureMessage = parcel.readParcelable(PictureMessage.class.getClassLoader());
        snapVideoMessage = parcel.readParcelable(SnapVideoMessage.class.getClassLoader());
        snapPictureMessage = parcel.readParcelable(SnapPictureMessage.class.getClassLoader());
    }

    public final static Parcelable.Creator<Packet> CREATOR = new Parcelable.Creator<Packet>() {

        @SuppressWarnings({
                "unchecked"
        })
        public Packet createFromParcel(Parcel parcel) {
            return new Packet(parcel);
        }

        public Packet[] newArray(int size) {
            return (new Packet[size]);
        }

    };

}
