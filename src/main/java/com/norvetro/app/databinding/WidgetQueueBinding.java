/*
 * Holds typed references to the queue widget layout: the root LinearLayout and five TextView
 * children found by id. inflate builds the view from the widget_queue layout and passes it to
 * bind. bind checks each child in order and throws on the first one that is absent, so every field
 * of a constructed binding is non-null.
 */
package com.norvetro.app.databinding;

import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvetro.app.R;

public final class WidgetQueueBinding {

    private final LinearLayout rootView;

    /**
     * The same object as rootView, because bind takes the root directly instead of searching for
     * it among the children.
     */
    public final LinearLayout widgetRoot;

    public final TextView widgetTvDoctorName;

    public final TextView widgetTvMyNumber;

    public final TextView widgetTvStatusPill;

    public final TextView widgetTvTokenLabel;

    public final TextView widgetTvTokenNumber;

    private WidgetQueueBinding(LinearLayout rootView, LinearLayout widgetRoot, TextView widgetTvDoctorName, TextView widgetTvMyNumber, TextView widgetTvStatusPill, TextView widgetTvTokenLabel, TextView widgetTvTokenNumber) {
        this.rootView = rootView;
        this.widgetRoot = widgetRoot;
        this.widgetTvDoctorName = widgetTvDoctorName;
        this.widgetTvMyNumber = widgetTvMyNumber;
        this.widgetTvStatusPill = widgetTvStatusPill;
        this.widgetTvTokenLabel = widgetTvTokenLabel;
        this.widgetTvTokenNumber = widgetTvTokenNumber;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static WidgetQueueBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static WidgetQueueBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The third argument stays false so that addView below is the only attach step. With a
        // null parent and attachToParent true, the addView call throws NullPointerException.
        View root = inflater.inflate(R.layout.widget_queue, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static WidgetQueueBinding bind(View rootView) {
        // When a view is missing, id holds the id that was not found.
        int id;
        // id is reassigned before each lookup, and the block is left with break on the first null
        // result, so after the block id names the missing child. If the doctor name view is found
        // but the status pill is not, id holds R.id.widget_tv_status_pill when the message is
        // built.
        missingId: {
            // Cast before any lookup, so a root of another type fails with ClassCastException
            // before any id is checked.
            LinearLayout widgetRoot = (LinearLayout) rootView;

            id = R.id.widget_tv_doctor_name;
            TextView widgetTvDoctorName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (widgetTvDoctorName == null) {
                break missingId;
            }

            id = R.id.widget_tv_my_number;
            TextView widgetTvMyNumber = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (widgetTvMyNumber == null) {
                break missingId;
            }

            id = R.id.widget_tv_status_pill;
            TextView widgetTvStatusPill = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (widgetTvStatusPill == null) {
                break missingId;
            }

            id = R.id.widget_tv_token_label;
            TextView widgetTvTokenLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (widgetTvTokenLabel == null) {
                break missingId;
            }

            id = R.id.widget_tv_token_number;
            TextView widgetTvTokenNumber = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (widgetTvTokenNumber == null) {
                break missingId;
            }

            return new WidgetQueueBinding((LinearLayout) rootView, widgetRoot, widgetTvDoctorName,
                    widgetTvMyNumber, widgetTvStatusPill, widgetTvTokenLabel, widgetTvTokenNumber);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
