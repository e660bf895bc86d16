/*
 * Stand-in for the Facebook SDK's ShareContent (Facebook share is a service that is not rebuilt): what a share
 * dialog hands to the Facebook app, as intent extras.
 */
package com.facebook.share.model;

import android.os.Bundle;

public abstract class ShareContent {
    public abstract Bundle toBundle();
}
