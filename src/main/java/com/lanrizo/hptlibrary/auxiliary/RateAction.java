/*
 * What the hosting app hands to the video screens, as the Parcelable "uri_supplier": it finds the
 * video files by name, either as a URI or as a descriptor into a larger file, and rates the app.
 */
package com.lanrizo.hptlibrary.auxiliary;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Parcelable;

public interface RateAction extends Parcelable {

    /**
     * Returns a playable URI for the video name, or null when the video is only reachable through
     * getAssetFileDescriptor.
     */
    Uri getUri(Context context, String name);

    /**
     * Returns a descriptor for the video's bytes, or null when the video is not on the device.
     */
    AssetFileDescriptor getAssetFileDescriptor(Context context, String name);

    /**
     * Takes the user to the app's store listing.
     */
    void rate(Context context);
}
