/*
 * Abstract holder whose single static method returns at once with no effect.
 */
package com.norvetro.app;

public abstract class EmptyHelper {

    public static void doNothing() {
    }
}
