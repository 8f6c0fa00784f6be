/*
 * Gives typed access to the seven required children of the splash layout. It is built either by
 * inflate, which expands the layout_splash layout, or directly by bind on an existing view;
 * ActivityMainBinding uses bind to build its splash overlay field. bind checks each child in a
 * fixed order and throws a NullPointerException that names the first missing ID, so a binding that
 * is returned never holds a null field.
 */
package com.norvetro.app.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvetro.app.AppResources;

public final class LayoutSplashBinding {
    /**
     * Root of the splash layout. bind casts the view it receives to ConstraintLayout, so a root of
     * any other type fails with ClassCastException.
     */
    private final ConstraintLayout rootView;

    public final TextView appSlogan;
    public final LinearLayout bottomLayout;
    public final LinearLayout brandHeaderLayout;
    public final TextView footerVersionText;
    public final TextView medicalEmojiText;
    public final LinearLayout medicalShuffleCard;
    public final ImageView splashLogo;

    private LayoutSplashBinding(ConstraintLayout rootView,
            TextView appSlogan,
            LinearLayout bottomLayout,
            LinearLayout brandHeaderLayout,
            TextView footerVersionText,
            TextView medicalEmojiText,
            LinearLayout medicalShuffleCard,
            ImageView splashLogo) {
        this.rootView = rootView;
        this.appSlogan = appSlogan;
        this.bottomLayout = bottomLayout;
        this.brandHeaderLayout = brandHeaderLayout;
        this.footerVersionText = footerVersionText;
        this.medicalEmojiText = medicalEmojiText;
        this.medicalShuffleCard = medicalShuffleCard;
        this.splashLogo = splashLogo;
    }

    public View getRoot() {
        return getRootLayout();
    }

    public ConstraintLayout getRootLayout() {
        return rootView;
    }

    /**
     * id is set before each lookup, so when a break leaves the labeled block it holds the ID that
     * was not found. A view that is found but has the wrong type fails its cast with
     * ClassCastException instead.
     */
    public static LayoutSplashBinding bind(View rootView) {
        int id;
        missingId: {
            id = AppResources.id.appSlogan;
            TextView appSlogan = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (appSlogan == null) {
                break missingId;
            }
            id = AppResources.id.bottomLayout;
            LinearLayout bottomLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (bottomLayout == null) {
                break missingId;
            }
            id = AppResources.id.brandHeaderLayout;
            LinearLayout brandHeaderLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (brandHeaderLayout == null) {
                break missingId;
            }
            id = AppResources.id.footerVersionText;
            TextView footerVersionText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (footerVersionText == null) {
                break missingId;
            }
            id = AppResources.id.medicalEmojiText;
            TextView medicalEmojiText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (medicalEmojiText == null) {
                break missingId;
            }
            id = AppResources.id.medicalShuffleCard;
            LinearLayout medicalShuffleCard = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (medicalShuffleCard == null) {
                break missingId;
            }
            id = AppResources.id.splashLogo;
            ImageView splashLogo = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (splashLogo == null) {
                break missingId;
            }

            return new LayoutSplashBinding((ConstraintLayout) rootView, appSlogan, bottomLayout,
                    brandHeaderLayout, footerVersionText, medicalEmojiText, medicalShuffleCard,
                    splashLogo);
        }
        // For example, if there is no splashLogo child, the first six lookups succeed, the seventh
        // breaks, and the message ends with the resource name of AppResources.id.splashLogo.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static LayoutSplashBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static LayoutSplashBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // When a parent is given, here it only supplies layout params. If attachToParent is true
        // and parent is null, addView throws, and bind runs only after the root is attached.
        View root = inflater.inflate(AppResources.layout.layout_splash, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
