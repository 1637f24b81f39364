package kr.peldezo.base.android.admob

/**
 * Ad settings read when an interstitial is loaded. In test mode the caller uses Google's test
 * unit id instead of interstitialUnitId.
 */
object AdmobConfig {
    var isTestMode = true
    var interstitialUnitId = ""
}
