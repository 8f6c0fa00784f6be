/*
 * Returns a new, unconfigured PictureInPictureParams.Builder on each call for callers to fill in.
 */
package com.norvetro.app;

import android.app.PictureInPictureParams;

public abstract class PipParamsFactory {

    public static PictureInPictureParams.Builder newPipParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }
}
