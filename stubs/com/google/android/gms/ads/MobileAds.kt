// Stand-in for the ad service's MobileAds (not served here): initializes at once and records the
// request configuration the app sets.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    var configuration: RequestConfiguration? = null
        private set

    fun initialize(context: Context, listener: () -> Unit) = listener()

    fun setRequestConfiguration(configuration: RequestConfiguration) {
        this.configuration = configuration
    }
}
