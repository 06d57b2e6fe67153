package com.dalrolia.simpleimagegallery.utils;

import android.net.Uri;

import java.util.List;

/**
 * One picked photo or video: its name, path and size as the media store gives them, and the URIs
 * that the picture browser shows.
 */
public class pictureFacer {
    private String picturName;
    private String picturePath;
    private String pictureSize;
    private List<Uri> imageUriList;

    public void setPicturName(String picturName) {
        this.picturName = picturName;
    }

    public void setPicturePath(String picturePath) {
        this.picturePath = picturePath;
    }

    public void setPictureSize(String pictureSize) {
        this.pictureSize = pictureSize;
    }

    public List<Uri> getImageUriList() {
        return imageUriList;
    }

    public void setImageUriList(List<Uri> imageUriList) {
        this.imageUriList = imageUriList;
    }
}
