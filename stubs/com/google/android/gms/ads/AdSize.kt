// Stand-in for the ad service's AdSize (not served here): keeps the width in dp that the app asks for.
package com.google.android.gms.ads

import android.content.Context

class AdSize private constructor(val width: Int) {
    companion object {
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width)
    }
}
