/*
 * Callable that posts activity.advancePermissionSequence() to mainHandler to run 400 ms later.
 */
package com.norvetro.app

internal class AdvancePermissionSequenceDelay(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.mainHandler.postDelayed({ activity.advancePermissionSequence() }, 400L)
    }
}
