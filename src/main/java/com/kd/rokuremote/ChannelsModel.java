/*
 * Holds one channel's name, id, optional like image resource and icon bitmap; each constructor
 * fills a different subset and leaves the rest null. ChannelsAdapter reads the name and id and
 * sets the icon when it arrives.
 */
package com.kd.rokuremote;

import android.graphics.Bitmap;

/**
 * Data for one grid cell. The icon bitmap stays null until it is set.
 */
public class ChannelsModel {
    Bitmap icon;
    Integer likeImg;
    String channelName;
    String channelId;

    public ChannelsModel(Integer likeImg, String channelName, String channelId) {
        this.likeImg = likeImg;
        this.channelName = channelName;
        this.channelId = channelId;
    }

    /**
     * Leaves channelId null, so findPositionByChannelID in ChannelsAdapter never matches an entry
     * built this way.
     */
    public ChannelsModel(Bitmap icon, Integer likeImg, String channelName) {
        this.icon = icon;
        this.likeImg = likeImg;
        this.channelName = channelName;
    }

    public ChannelsModel(Bitmap icon, Integer likeImg) {
        this.icon = icon;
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

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }
}
