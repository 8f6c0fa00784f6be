// Plain stand-in for the Unity Ads SDK: com.unity3d.ads.UnityAdsShowOptions (the app passes it empty).
package com.unity3d.ads;

public class UnityAdsShowOptions {
}
