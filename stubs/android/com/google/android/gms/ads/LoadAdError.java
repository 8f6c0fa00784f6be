// Plain stand-in for the Google Mobile Ads SDK (AdMob): com.google.android.gms.ads.LoadAdError.
// Codes as in the real SDK: 0 internal error, 2 network error (the two the stand-in reports, see AdFillRule).
package com.google.android.gms.ads;

public class LoadAdError {

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "LoadAdError(code=" + code + ", message=" + message + ")";
    }
}
