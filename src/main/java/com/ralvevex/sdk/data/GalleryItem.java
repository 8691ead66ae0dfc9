/*
 * Holds one gallery entry: a file name, a timestamp kept as a string, a status, a verification
 * code, an extra message and an image-or-video type. compareTo orders items by the numeric value
 * of their timestamps, so sorting a list of them puts the smallest timestamp first.
 */
package com.ralvevex.sdk.data;

import androidx.annotation.NonNull;

import com.ralvevex.sdk.RalvevexSdk;

public class GalleryItem implements Comparable<GalleryItem> {

    private String mFilename;
    private String mTimestamp;
    private String mStatus;
    private RalvevexSdk.GalleryMediaType mType;
    private String mCode;
    private String mMsg;

    public GalleryItem(String filename, String timestamp, String status, String code, String extraMsg, RalvevexSdk.GalleryMediaType type) {
        mFilename = filename;
        mTimestamp = timestamp;
        mStatus = status;
        mType = type;
        mCode = code;
        mMsg = extraMsg;
    }

    public String getFilename() {
        return mFilename;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getVerificationCode() {
        return mCode;
    }

    public String getExtraMessage() { return mMsg; }

    public RalvevexSdk.GalleryMediaType getMediaType() {
        return mType;
    }

    public static RalvevexSdk.GalleryMediaType getTypeFromFilename(String filename) {
        // The name is lowercased and searched for the three extensions anywhere in it, so
        // "Clip.PNG" gives Image. Any other name, including one with no extension, gives Video,
        // and a null filename throws here.
        final String tempName = filename.toLowerCase();
        if (tempName.contains(".jpg")
                || tempName.contains(".jpeg")
                || tempName.contains(".png")) {
            return RalvevexSdk.GalleryMediaType.Image;
        }
        else {
            return RalvevexSdk.GalleryMediaType.Video;
        }
    }

    @Override
    public int compareTo(@NonNull GalleryItem galleryItem) {
        // Both timestamps must parse as decimal longs, or Long.valueOf throws
        // NumberFormatException and the comparison fails.
        final Long curTimeStamp = Long.valueOf(mTimestamp);
        final Long incomingTimeStamp =  Long.valueOf(galleryItem.mTimestamp);

        if (curTimeStamp < incomingTimeStamp ) {
            return -1;
        }
        else if (mTimestamp.equals(galleryItem.mTimestamp)) {
            return 0;
        }

        return 1;
    }
}
