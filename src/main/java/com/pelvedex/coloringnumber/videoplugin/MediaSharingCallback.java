package com.pelvedex.coloringnumber.videoplugin;

// Implemented by the game (through Unity's AndroidJavaProxy); called once sharing is done.
public interface MediaSharingCallback {
    void onFinish();
}
