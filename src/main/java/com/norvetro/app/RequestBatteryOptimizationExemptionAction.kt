/*
 * Singleton no-argument callable whose invoke performs no action when called.
 */
package com.norvetro.app

internal object RequestBatteryOptimizationExemptionAction : () -> Unit {
    override fun invoke() {
    }
}
