/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (the game engine is not part of
 * this project). Only the member the project's code reads: the activity the game runs in, which
 * the engine sets when that activity starts (tests and the example set it the same way).
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
