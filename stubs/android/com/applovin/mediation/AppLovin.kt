// Stand-in for the AppLovin mediation adapter for Google Mobile Ads (com.applovin.mediation), not the
// real one: the adapter class names the network, the extras are a plain Bundle.
package com.applovin.mediation

import android.os.Bundle

class ApplovinAdapter

object AppLovinExtras {
    class Builder {
        private var muteAudio = false

        fun setMuteAudio(muteAudio: Boolean) = apply { this.muteAudio = muteAudio }

        fun build() = Bundle().apply { putBoolean("mute_audio", muteAudio) }
    }
}
