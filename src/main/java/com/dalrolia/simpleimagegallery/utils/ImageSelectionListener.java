/*
 * Callback that receives the activity, list position and URI of a chosen image.
 */
package com.dalrolia.simpleimagegallery.utils;

import android.app.Activity;
import android.net.Uri;

public interface ImageSelectionListener {
    void onImageSelected(Activity mContext,int position,Uri imagePath);
}
