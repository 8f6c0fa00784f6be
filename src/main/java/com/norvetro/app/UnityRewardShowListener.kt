/*
 * Finishes a Unity rewarded ad shown for contactId. Completion always grants the reward through
 * dispatchRewardCompleted. A show failure either retries with AdMob, passing fallbackToUnity as
 * false so it cannot come back here, or grants the reward directly.
 */
package com.norvetro.app

import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds

internal class UnityRewardShowListener(
    private val activity: MainActivity,
    private val contactId: String?,
    private val fallbackToAdmob: Boolean
) : IUnityAdsShowListener {

    /**
     * Start and click events are not acted on.
     */
    override fun onUnityAdsShowStart(placementId: String) {}

    override fun onUnityAdsShowClick(placementId: String) {}

    override fun onUnityAdsShowComplete(placementId: String, state: UnityAds.UnityAdsShowCompletionState) {
        // The reward is dispatched whatever the completion state is
        activity.dispatchRewardCompleted(contactId)
    }

    override fun onUnityAdsShowFailure(placementId: String, error: UnityAds.UnityAdsShowError, message: String) {
        if (fallbackToAdmob) {
            activity.loadAndShowAdmobRewardedAd(contactId, fallbackToUnity = false)
        } else {
            // No fallback left; unlock the user anyway
            activity.dispatchRewardCompleted(contactId)
        }
    }
}
