/*
 * Holds typed references to the views of the urgent alarm notification layout: a LinearLayout root
 * with six TextView children. Callers get an instance from either inflate overload, which inflates
 * the layout and delegates to bind, or by calling bind on a root that is already inflated. bind
 * looks up each child by id in a fixed order and stops at the first missing id, so a constructed
 * binding has every field non-null.
 */
package com.norvetro.app.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvetro.app.R;

public final class NotificationUrgentAlarmBinding {

    private final LinearLayout rootView;

    public final TextView btnAlarmOpen;

    public final TextView btnAlarmStop;

    /**
     * Refers to the same object as rootView, because bind uses the root itself for this view
     * instead of searching the children.
     */
    public final LinearLayout layoutAlarmRoot;

    public final TextView tvAlarmDoctorName;

    public final TextView tvAlarmSub;

    public final TextView tvAlarmTitle;

    public final TextView tvAlarmTokenBadge;

    private NotificationUrgentAlarmBinding(LinearLayout rootView, TextView btnAlarmOpen, TextView btnAlarmStop, LinearLayout layoutAlarmRoot, TextView tvAlarmDoctorName, TextView tvAlarmSub, TextView tvAlarmTitle, TextView tvAlarmTokenBadge) {
        this.rootView = rootView;
        this.btnAlarmOpen = btnAlarmOpen;
        this.btnAlarmStop = btnAlarmStop;
        this.layoutAlarmRoot = layoutAlarmRoot;
        this.tvAlarmDoctorName = tvAlarmDoctorName;
        this.tvAlarmSub = tvAlarmSub;
        this.tvAlarmTitle = tvAlarmTitle;
        this.tvAlarmTokenBadge = tvAlarmTokenBadge;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static NotificationUrgentAlarmBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Always inflates with attachToParent false and adds the view afterwards, so addView is the
     * only attach step. Passing true with a null parent throws NullPointerException at addView.
     */
    public static NotificationUrgentAlarmBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.notification_urgent_alarm, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static NotificationUrgentAlarmBinding bind(View rootView) {
        // When a view is missing, id holds the id that was not found.
        int id;
        // Each lookup first stores its id and then breaks out of this block on a null result, so
        // the code after the block reports exactly the id that failed. For example, if
        // btnAlarmOpen is found but btnAlarmStop is not, id still equals R.id.btnAlarmStop at the
        // break.
        missingId: {
            id = R.id.btnAlarmOpen;
            TextView btnAlarmOpen = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (btnAlarmOpen == null) {
                break missingId;
            }

            id = R.id.btnAlarmStop;
            TextView btnAlarmStop = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (btnAlarmStop == null) {
                break missingId;
            }

            // The root has no lookup of its own. A root that is not a LinearLayout throws
            // ClassCastException here instead of reporting a missing id.
            LinearLayout layoutAlarmRoot = (LinearLayout) rootView;

            id = R.id.tvAlarmDoctorName;
            TextView tvAlarmDoctorName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvAlarmDoctorName == null) {
                break missingId;
            }

            id = R.id.tvAlarmSub;
            TextView tvAlarmSub = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvAlarmSub == null) {
                break missingId;
            }

            id = R.id.tvAlarmTitle;
            TextView tvAlarmTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvAlarmTitle == null) {
                break missingId;
            }

            id = R.id.tvAlarmTokenBadge;
            TextView tvAlarmTokenBadge = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvAlarmTokenBadge == null) {
                break missingId;
            }

            return new NotificationUrgentAlarmBinding((LinearLayout) rootView, btnAlarmOpen,
                    btnAlarmStop, layoutAlarmRoot, tvAlarmDoctorName, tvAlarmSub, tvAlarmTitle,
                    tvAlarmTokenBadge);
        }
        // getResourceName returns the full package:type/entry form, so the message names the
        // missing id in full.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
