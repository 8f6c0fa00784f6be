// Plain stand-in for the Unity Ads SDK: com.unity3d.services.banners.BannerErrorInfo (public field, as in the SDK).
package com.unity3d.services.banners;

public class BannerErrorInfo {

    public String errorMessage;

    public BannerErrorInfo(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
