/*
 * Copies the given display-cutout mode into the window layout params without checking the value.
 */
package com.norvetro.app;

import android.view.WindowManager;

public abstract class WindowLayoutHelper {

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int mode) {
        layoutParams.layoutInDisplayCutoutMode = mode;
    }
}
