// Stand-in for Google Mobile Ads (com.google.android.gms.ads), not the real SDK: no ads are served.
package com.google.android.gms.ads

import android.os.Bundle

class AdRequest private constructor() {

    class Builder {
        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle) = this

        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int)
