/*
 * Stand-in for the Unity engine's UnityPlayerActivity (the game engine is not part of this project): the activity
 * the game runs in. As the engine does, it makes itself UnityPlayer.currentActivity while it is up; the game's own
 * part (the example in the README) calls the SDKs from it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        if (UnityPlayer.currentActivity == this) {
            UnityPlayer.currentActivity = null;
        }
        super.onDestroy();
    }
}
