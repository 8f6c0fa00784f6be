/*
 * An abstract holder whose static reset method has an empty body and returns immediately.
 */
package com.norvetro.app.utils;

public abstract class AlarmReset {
    public static void reset() {}
}
