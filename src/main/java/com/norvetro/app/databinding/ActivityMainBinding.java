/*
 * Gives typed access to the views of the main activity layout, so callers need no ID lookups.
 * inflate expands the activity_main layout and passes its root to bind. bind finds each required
 * child by ID, wraps the splash overlay in a LayoutSplashBinding, and passes everything to the
 * private constructor. If a child is missing, bind throws a NullPointerException that names its
 * ID, so a binding that is returned has no null field. The fields are final and are set once.
 */
package com.norvetro.app.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norvetro.app.AppResources;
import com.google.android.material.button.MaterialButton;

public final class ActivityMainBinding {
    /**
     * getRoot and getRootLayout return this. bind casts the view it receives to ConstraintLayout,
     * so a root of any other type fails with ClassCastException.
     */
    private final ConstraintLayout rootView;

    public final FrameLayout bottomAdContainer;
    public final MaterialButton btnRetry;
    public final FrameLayout exitAdContainer;
    public final ImageView ivNetworkStatus;
    public final LinearLayout layoutNetworkBanner;
    public final LinearLayout layoutOffline;
    public final LinearLayout layoutPipQueue;
    /**
     * This is a nested binding, not a view: its fields reach the splash children, and its getRoot
     * returns the overlay view itself.
     */
    public final LayoutSplashBinding layoutSplashOverlay;
    public final ProgressBar progressBar;
    public final SwipeRefreshLayout swipeRefreshLayout;
    public final FrameLayout topAdContainer;
    public final TextView tvNetworkBanner;
    public final TextView tvOfflineDesc;
    public final TextView tvPipCurrentLabel;
    public final TextView tvPipCurrentNumber;
    public final TextView tvPipDiff;
    public final TextView tvPipDoctorName;
    public final TextView tvPipMyToken;
    public final WebView webView;

    /**
     * Only bind calls this, and only after it has checked every argument for null.
     */
    private ActivityMainBinding(ConstraintLayout rootView,
            FrameLayout bottomAdContainer,
            MaterialButton btnRetry,
            FrameLayout exitAdContainer,
            ImageView ivNetworkStatus,
            LinearLayout layoutNetworkBanner,
            LinearLayout layoutOffline,
            LinearLayout layoutPipQueue,
            LayoutSplashBinding layoutSplashOverlay,
            ProgressBar progressBar,
            SwipeRefreshLayout swipeRefreshLayout,
            FrameLayout topAdContainer,
            TextView tvNetworkBanner,
            TextView tvOfflineDesc,
            TextView tvPipCurrentLabel,
            TextView tvPipCurrentNumber,
            TextView tvPipDiff,
            TextView tvPipDoctorName,
            TextView tvPipMyToken,
            WebView webView) {
        this.rootView = rootView;
        this.bottomAdContainer = bottomAdContainer;
        this.btnRetry = btnRetry;
        this.exitAdContainer = exitAdContainer;
        this.ivNetworkStatus = ivNetworkStatus;
        this.layoutNetworkBanner = layoutNetworkBanner;
        this.layoutOffline = layoutOffline;
        this.layoutPipQueue = layoutPipQueue;
        this.layoutSplashOverlay = layoutSplashOverlay;
        this.progressBar = progressBar;
        this.swipeRefreshLayout = swipeRefreshLayout;
        this.topAdContainer = topAdContainer;
        this.tvNetworkBanner = tvNetworkBanner;
        this.tvOfflineDesc = tvOfflineDesc;
        this.tvPipCurrentLabel = tvPipCurrentLabel;
        this.tvPipCurrentNumber = tvPipCurrentNumber;
        this.tvPipDiff = tvPipDiff;
        this.tvPipDoctorName = tvPipDoctorName;
        this.tvPipMyToken = tvPipMyToken;
        this.webView = webView;
    }

    /**
     * Returns the same object as getRootLayout, typed as a plain View.
     */
    public View getRoot() {
        return getRootLayout();
    }

    public ConstraintLayout getRootLayout() {
        return rootView;
    }

    /**
     * Works on a view that already exists, for example one inflated somewhere else. Children are
     * searched in a fixed order, and the first one that is missing stops the search. id is set
     * before each lookup, so after a break it still holds the ID that failed.
     */
    public static ActivityMainBinding bind(View rootView) {
        int id;
        // Each break missingId skips the return and lands on the throw below; the block finishes
        // normally only through that return.
        missingId: {
            id = AppResources.id.bottomAdContainer;
            // If a view has this ID but a different type, the cast throws ClassCastException
            // instead of the missing-view error; the same is true of each cast below.
            FrameLayout bottomAdContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (bottomAdContainer == null) {
                break missingId;
            }
            id = AppResources.id.btnRetry;
            MaterialButton btnRetry = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (btnRetry == null) {
                break missingId;
            }
            id = AppResources.id.exitAdContainer;
            FrameLayout exitAdContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (exitAdContainer == null) {
                break missingId;
            }
            id = AppResources.id.ivNetworkStatus;
            ImageView ivNetworkStatus = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (ivNetworkStatus == null) {
                break missingId;
            }
            id = AppResources.id.layoutNetworkBanner;
            LinearLayout layoutNetworkBanner = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (layoutNetworkBanner == null) {
                break missingId;
            }
            id = AppResources.id.layoutOffline;
            LinearLayout layoutOffline = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (layoutOffline == null) {
                break missingId;
            }
            id = AppResources.id.layoutPipQueue;
            LinearLayout layoutPipQueue = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (layoutPipQueue == null) {
                break missingId;
            }
            id = AppResources.id.layoutSplashOverlay;
            // Kept as a plain View because only its presence is checked here;
            // LayoutSplashBinding.bind checks its children.
            View layoutSplashOverlay = ViewBindings.findChildViewById(rootView, id);
            if (layoutSplashOverlay == null) {
                break missingId;
            }
            // If the overlay lacks one of its own children, this call throws, and the message
            // names that inner ID rather than layoutSplashOverlay.
            LayoutSplashBinding binding_layoutSplashOverlay = LayoutSplashBinding.bind(layoutSplashOverlay);
            id = AppResources.id.progressBar;
            ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }
            id = AppResources.id.swipeRefreshLayout;
            SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
            if (swipeRefreshLayout == null) {
                break missingId;
            }
            id = AppResources.id.topAdContainer;
            FrameLayout topAdContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (topAdContainer == null) {
                break missingId;
            }
            id = AppResources.id.tvNetworkBanner;
            TextView tvNetworkBanner = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvNetworkBanner == null) {
                break missingId;
            }
            id = AppResources.id.tvOfflineDesc;
            TextView tvOfflineDesc = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvOfflineDesc == null) {
                break missingId;
            }
            id = AppResources.id.tvPipCurrentLabel;
            TextView tvPipCurrentLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvPipCurrentLabel == null) {
                break missingId;
            }
            id = AppResources.id.tvPipCurrentNumber;
            TextView tvPipCurrentNumber = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvPipCurrentNumber == null) {
                break missingId;
            }
            id = AppResources.id.tvPipDiff;
            TextView tvPipDiff = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvPipDiff == null) {
                break missingId;
            }
            id = AppResources.id.tvPipDoctorName;
            TextView tvPipDoctorName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvPipDoctorName == null) {
                break missingId;
            }
            id = AppResources.id.tvPipMyToken;
            TextView tvPipMyToken = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvPipMyToken == null) {
                break missingId;
            }
            id = AppResources.id.webView;
            WebView webView = (WebView) ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            // Reached only when all nineteen lookups have succeeded.
            return new ActivityMainBinding((ConstraintLayout) rootView, bottomAdContainer, btnRetry,
                    exitAdContainer, ivNetworkStatus, layoutNetworkBanner, layoutOffline, layoutPipQueue,
                    binding_layoutSplashOverlay, progressBar, swipeRefreshLayout, topAdContainer,
                    tvNetworkBanner, tvOfflineDesc, tvPipCurrentLabel, tvPipCurrentNumber, tvPipDiff,
                    tvPipDoctorName, tvPipMyToken, webView);
        }
        // For example, if no child has the ID tvPipDiff, the search breaks with id still holding
        // AppResources.id.tvPipDiff, and the resource name of that ID is appended to the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Inflates with no parent and without attaching, so the caller has to place the returned root
     * in a view hierarchy.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is always false here. The inflater still uses parent to build the root's
        // layout params but returns the inflated root itself, and the attaching is done separately
        // below.
        View root = inflater.inflate(AppResources.layout.activity_main, parent, false);
        // If attachToParent is true, parent must not be null, or addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding runs after attaching, so when a child is missing the exception comes after the
        // root has already been added to parent.
        return bind(root);
    }
}
