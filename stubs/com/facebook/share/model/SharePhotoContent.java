/*
 * Stand-in for the Facebook SDK's SharePhotoContent (Facebook share is a service that is not rebuilt): pictures,
 * handed over as their parcelled bitmaps.
 */
package com.facebook.share.model;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class SharePhotoContent extends ShareContent {
    private final List<SharePhoto> photos;

    private SharePhotoContent(List<SharePhoto> photos) {
        this.photos = photos;
    }

    public List<SharePhoto> getPhotos() {
        return photos;
    }

    @Override
    public Bundle toBundle() {
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        for (SharePhoto photo : photos) {
            bitmaps.add(photo.getBitmap());
        }
        Bundle b = new Bundle();
        b.putParcelableArrayList("photos", bitmaps);
        return b;
    }

    public static final class Builder {
        private final List<SharePhoto> photos = new ArrayList<>();

        /**
         * A null photo is kept in the list here (and toBundle then fails on it), unlike the
         * Facebook SDK, whose addPhoto skips null.
         */
        public Builder addPhoto(SharePhoto photo) {
            photos.add(photo);
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(new ArrayList<>(photos));
        }
    }
}
