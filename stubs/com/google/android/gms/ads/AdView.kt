// Stand-in for the ad service's banner view (not served here): a plain, empty FrameLayout, made in code
// or from a layout, that records the unit, size and requests the app gives it; it shows no ad.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var adUnitId: String? = null
    var adSize: AdSize? = null
    val requests = mutableListOf<AdRequest>()

    fun loadAd(request: AdRequest) {
        requests.add(request)
    }
}
