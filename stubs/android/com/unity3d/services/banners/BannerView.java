// Plain stand-in for the Unity Ads SDK: com.unity3d.services.banners.BannerView (and BannerView.IListener).
// A real View: load() follows the Unity Ads load rule (com.unity3d.ads.UnityAds: initialized and
// online), then, on the main thread, either shows a plain placeholder ("Unity ad" on a solid
// background, sized from the UnityBannerSize) and calls onBannerLoaded, or calls
// onBannerFailedToLoad with the reason. After destroy() no callback is made.
package com.unity3d.services.banners;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.unity3d.ads.UnityAds;

public class BannerView extends FrameLayout {

    public interface IListener {

        void onBannerLoaded(BannerView bannerAdView);

        void onBannerShown(BannerView bannerAdView);

        void onBannerClick(BannerView bannerAdView);

        void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo);

        void onBannerLeftApplication(BannerView bannerView);
    }

    private final UnityBannerSize size;
    private IListener listener;
    private boolean destroyed;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.size = size;
    }

    public IListener getListener() {
        return listener;
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    public void load() {
        final String failure = UnityAds.loadFailure(getContext());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) return;
            IListener l = listener;
            if (failure != null) {
                if (l != null) l.onBannerFailedToLoad(this, new BannerErrorInfo(failure));
                return;
            }
            float density = getResources().getDisplayMetrics().density;
            TextView placeholder = new TextView(getContext());
            placeholder.setText("Unity ad");
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setTextColor(Color.DKGRAY);
            placeholder.setBackgroundColor(0xFFB3E5FC);
            removeAllViews();
            addView(placeholder, new LayoutParams(Math.round(size.getWidth() * density), Math.round(size.getHeight() * density), Gravity.CENTER));
            if (l != null) l.onBannerLoaded(this);
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
