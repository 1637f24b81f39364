// Stand-in for Google Mobile Ads' banner view (com.google.android.gms.ads.AdView), not the real SDK:
// a plain empty view; loadAd fetches nothing.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null

    private var size: AdSize? = null

    val adSize: AdSize?
        get() = size

    fun setAdSize(adSize: AdSize) {
        size = adSize
    }

    fun loadAd(adRequest: AdRequest) {
    }
}
