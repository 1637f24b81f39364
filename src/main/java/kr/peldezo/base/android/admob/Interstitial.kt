package kr.peldezo.base.android.admob

import android.app.Activity

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * How the interstitial flow ended.
 */
enum class InterstitialResult { CLOSED, FAILED_TO_LOAD, FAILED_TO_SHOW }

/**
 * Each new callback becomes the latest load. Its outcome (the ad, or null on failure) is what
 * showInterstitialWhenReady waits for.
 */
class InterstitialLoadCallback : InterstitialAdLoadCallback() {
    private val loaded = CompletableDeferred<InterstitialAd?>().also { latest = it }

    override fun onAdLoaded(ad: InterstitialAd) {
        loaded.complete(ad)
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        loaded.complete(null)
    }

    companion object {
        // Completed with null until a load starts, so a wait without a load fails at once.
        @Volatile
        internal var latest = CompletableDeferred<InterstitialAd?>(null)
    }
}

/**
 * Waits for the latest load, then on the main thread shows a loaded ad and calls onLoaded when it
 * closes or fails to show, or calls onLoaded at once when the load failed.
 */
suspend fun showInterstitialWhenReady(onLoaded: (InterstitialResult) -> Unit, activity: Activity) {
    val ad = InterstitialLoadCallback.latest.await()
    withContext(Dispatchers.Main) {
        if (ad == null) {
            onLoaded(InterstitialResult.FAILED_TO_LOAD)
            return@withContext
        }
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                onLoaded(InterstitialResult.CLOSED)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                onLoaded(InterstitialResult.FAILED_TO_SHOW)
            }
        }
        ad.show(activity)
    }
}
