// A plain stand-in for Unity's UnityPlayer, which the game brings at run time; it holds only the
// member this plug-in uses. It is compiled for the build and tests and kept out of the jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
