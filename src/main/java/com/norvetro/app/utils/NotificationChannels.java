/*
 * A static helper that builds a NotificationChannel from the given id, name and importance and
 * returns it without registering it.
 */
package com.norvetro.app.utils;

import android.app.NotificationChannel;

public abstract class NotificationChannels {
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
