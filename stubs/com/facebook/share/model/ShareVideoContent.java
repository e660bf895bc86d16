/*
 * Stand-in for the Facebook SDK's ShareVideoContent (Facebook share is a service that is not rebuilt): a video.
 */
package com.facebook.share.model;

import android.os.Bundle;

public final class ShareVideoContent extends ShareContent {
    private final ShareVideo video;

    private ShareVideoContent(ShareVideo video) {
        this.video = video;
    }

    public ShareVideo getVideo() {
        return video;
    }

    @Override
    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putParcelable("video", video.getLocalUrl());
        return b;
    }

    public static final class Builder {
        private ShareVideo video;

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(video);
        }
    }
}
