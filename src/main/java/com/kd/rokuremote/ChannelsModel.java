package com.kd.rokuremote;

import android.graphics.Bitmap;

/**
 * Data for one grid cell. imgId holds the icon bitmap and stays null until it is set.
 */
public class ChannelsModel {
    Bitmap imgId;
    Integer likeImg;
    String channelName;
    String channelId;

    /**
     * This is the only constructor that sets channelId. Models from the other two never match in
     * findPositionByChannelID.
     */
    public ChannelsModel(Integer likeImg, String channelName, String channelId) {
        this.likeImg = likeImg;
        this.channelName = channelName;
        this.channelId = channelId;
    }

    public ChannelsModel(Bitmap imgId, Integer likeImg, String channelName) {
        this.imgId = imgId;
        this.likeImg = likeImg;
        this.channelName = channelName;
    }

    public ChannelsModel(Bitmap imgId, Integer likeImg) {
        this.imgId = imgId;
        this.likeImg = likeImg;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public Integer getLikeImg() {
        return likeImg;
    }

    public void setLikeImg(Integer likeImg) {
        this.likeImg = likeImg;
    }

    public Bitmap getImgId() {
        return imgId;
    }

    public void setImgId(Bitmap imgId) {
        this.imgId = imgId;
    }
}
