package com.ixrotix.hanja.view

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.InflateException
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import androidx.preference.PreferenceManager
import com.applovin.mediation.AppLovinExtras
import com.applovin.mediation.ApplovinAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.ixrotix.hanja.HanjaApplication
import com.ixrotix.hanja.R
import com.ixrotix.hanja.TokenCompleteListener
import com.ixrotix.hanja.api.ApiCallback
import com.ixrotix.hanja.api.ApiClient
import com.ixrotix.hanja.databinding.ActivityIntroBinding
import com.ixrotix.hanja.databinding.ActivityMainBinding
import com.ixrotix.base.util.PCommonUtil
import com.ixrotix.base.util.PViewUtil
import com.ixrotix.base.view.PBaseActivity
import com.ixrotix.hanja.ui.hanja.HanjaFragment
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kr.peldezo.base.android.admob.AdmobConfig
import kr.peldezo.base.android.admob.InterstitialLoadCallback
import kr.peldezo.base.android.admob.InterstitialResult
import kr.peldezo.base.android.admob.showInterstitialWhenReady
import kr.peldezo.base.android.logger
import org.json.JSONObject

class MainActivity : PBaseActivity(), ApiCallback {

    private lateinit var introBinding: ActivityIntroBinding
    private var mainBinding: ActivityMainBinding? = null
    private var adView: AdView? = null
    private var configChanging = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // MODE_NIGHT_FOLLOW_SYSTEM is used when no theme is stored. It is applied before any
        // layout is inflated.
        val themeFlag = prefs.getInt("pref_theme", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        AppCompatDelegate.setDefaultNightMode(themeFlag)

        // 태블릿은 방향을 지정하지 않고, 그 외에는 세로 고정
        requestedOrientation = if (resources.getBoolean(R.bool.is_tablet)) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The sign-in call suspends this coroutine, so the intro screen, the interstitial load and
        // the main content all wait until the token exchange has finished or given up.
        lifecycleScope.launch(Dispatchers.Main) {
            // 최초 1회 - 비동기 - 자동 로그인 프로세스를 진행한다.
            signInWithToken(this@MainActivity)

            // 화면 회전시 처리
            savedInstanceState?.run {
                // This flag exists only when onConfigurationChanged called recreate() after the
                // main content was built. In that case the intro and the interstitial are skipped
                // and the main screen is rebuilt at once.
                if (getBoolean("isConfigChanged")) {
                    remove("isConfigChanged")
                    initMainContent()
                    return@launch
                }
            }

            // 콜백
            val onLoaded: (InterstitialResult) -> Unit = {
                initMainContent()
            }

            // 인트로 뷰를 불러온다.
            introBinding = ActivityIntroBinding.inflate(layoutInflater)
            setContentView(introBinding.root)

            // 광고 로드 시작과 콜백 지정
            val adRequest = AdRequest.Builder()
                .addNetworkExtrasBundle(ApplovinAdapter::class.java, AppLovinExtras.Builder().setMuteAudio(true).build())
                .build()
            InterstitialAd.load(
                this@MainActivity,
                if (AdmobConfig.isTestMode) "ca-app-pub-3940256099942544/8691691433" else AdmobConfig.interstitialUnitId,
                adRequest,
                InterstitialLoadCallback()
            )
            launch(Dispatchers.IO) {
                showInterstitialWhenReady(onLoaded, this@MainActivity)
            }
        }
    }

    /**
     * A configuration change only recreates the activity once mainBinding is set. During the intro
     * the running ad flow is left alone.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (mainBinding != null) {
            configChanging = true
            recreate()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The flag is written only for a recreate started from onConfigurationChanged, so other
        // state saves still go through the intro.
        if (configChanging) {
            outState.putBoolean("isConfigChanged", true)
        }
    }

    /**
     * 자동 토큰 발급을 요청하여 자동 로그인 처리를 하는 메서드 입니다.
     * 1. 파이어베이스에서 id_token을 발급 받습니다.
     * 2. 로컬에 저장된 토큰을 초기화 합니다.
     * 3. 발급 받은 토큰을 서버에 전송합니다.
     * 4. access_token과 refresh_token을 받습니다.
     * 5. 로컬에 access_token과 refresh_token을 저장시킵니다.
     */
    private suspend fun signInWithToken(activity: MainActivity) {
        // firebase 로그인이 안되어 있으면 토큰을 얻어올 수 없다.
        FirebaseAuth.getInstance().currentUser ?: return

        // This suspends until TokenCompleteListener resumes the continuation, which must happen
        // exactly once. getIdToken(true) forces a fresh token from Firebase. currentUser is read
        // again because the user may have signed out after the first check.
        val idToken = suspendCoroutine<String?> { continuation ->
            val user = FirebaseAuth.getInstance().currentUser
            if (user != null) {
                user.getIdToken(true).addOnCompleteListener(TokenCompleteListener(continuation))
            } else {
                continuation.resume(null)
            }
        }

        // access_token 및 refresh_token을 초기화한다.
        HanjaApplication.AuthHelper.clearTokens(activity)
        // 발급 받은 토큰이 없으면 중단한다.
        if (idToken == null) {
            return
        }

        // 서버 연결
        val result = suspendCoroutine<JSONObject?> { continuation ->
            val params = JSONObject().put("id_token", idToken)

            ApiClient(activity).post("https://api.example/hanja/api/v1/user/login", params, LoginCallback(continuation))
        }

        // result nullable이기 때문에 대입할 값에 ?가 필요하다.
        val access = result?.optString("access_token", null)
        // optString with a null fallback gives null for a missing key, so a response without the
        // keys stores nothing.
        val refresh = result?.optString("refresh_token", null)
        // access_token, refresh_token이 반환되지 않았을 경우 저장시키지 않는다.
        if (access != null && refresh != null) {
            // 각각의 토큰 저장
            HanjaApplication.AuthHelper.saveTokens(activity, access, refresh)
        }
    }

    /**
     * 메인 화면을 구성한다.
     * 종료 중이거나 앱이 사용 불가 상태면 액티비티를 끝낸다.
     */
    private fun initMainContent() {

        // When monetization is suspended the activity closes instead of showing the main screen.
        if (isFinishing || (application as HanjaApplication).suspendMonetization) {
            finish()
            return
        }

        // If inflation fails, the activity ends rather than staying on the intro view.
        try {
            mainBinding = ActivityMainBinding.inflate(layoutInflater)
            setContentView(mainBinding!!.root)
        } catch (e: InflateException) {
            e.printStackTrace()
            finish()
            return
        }

        val navView: BottomNavigationView = findViewById(R.id.nav_view)

        // 최초 1회 - 내비게이션을 설정한다.
        val navController = findNavController(R.id.nav_host_fragment) // 내비게이션 컨트롤러 가져옴
        val appBarConfiguration = AppBarConfiguration( // 최상위 목적지 id
            setOf(R.id.navigation_home, R.id.navigation_search, R.id.navigation_remember, R.id.navigation_menu)
        )
        navView.setupWithNavController(navController)

        // 최초 1회 - 목적지에 따라 다르게 처리한다. / 리스너
        navController.addOnDestinationChangedListener(DestinationListener(this))

        // 최초 1회 - 광고를 불러온다.
        loadAd()

        // 푸시로 진입한 경우 결과 힌트
        if (intent.getStringExtra("option") == "daily_hanja") {
            // The extra is removed after it is handled, so a recreate that reuses this intent does
            // not navigate to the daily screen again.
            navigateToDaily()
        }
        // 푸시 옵션 값 해제
        intent.removeExtra("option")

        // 데일리을 설정한 상태와 권한 미부여 상태 확인
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
            .getBoolean("pref_daily_hanja_enabled", false) && shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")
        ) {
            Toast.makeText(
                this@MainActivity, "오늘의 한자 알림을 받으시려면 [설정 > 알림 설정]에서 알림을 허용해 주세요.", Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * 오늘의 한자 화면으로 이동한다.
     * 이미 해당 화면이면 뒤로 간 뒤 다시 이동한다.
     */
    private fun navigateToDaily() {
        val navController = findNavController(R.id.nav_host_fragment)
        val destination = navController.currentDestination
        // If the daily screen is already showing, it is popped first so that navigating again does
        // not stack a second copy.
        if (destination != null && destination.id == R.id.navigation_daily) {
            onBackPressed()
        }

        navController.navigate(R.id.navigation_daily, null, null)
    }

    /**
     * 종료 팝업창에 쓰일 배너를 불러온다.
     */
    private fun loadAd() {
        // 300x250 dp banner built once per main screen and reused as the view of the exit dialog.
        val adSize = AdSize(300, 250)
        val adRequest = AdRequest.Builder().build()
        adView = AdView(this@MainActivity)

        adView!!.run {
            setAdSize(adSize)
            adUnitId = "YOUR_BANNER_AD_UNIT_ID"
            minimumWidth = PViewUtil.convertDpToPixel(300f, this@MainActivity).toInt()
            minimumHeight = PViewUtil.convertDpToPixel(250f, this@MainActivity).toInt()
            loadAd(adRequest)
        }
    }

    /**
     * 뒤로가기 버튼 누른 경우
     * 첫 화면이라면 종료 여부를 묻는다.
     * 한자 화면에서는 책갈피 다이얼로그를 노출한다.
     * 이미 책갈피가 있고 위치가 변경되지 않은 경우 책갈피 다이얼로그 노출하지 않도록 처리
     */
    override fun onBackPressed() {
        // findNavController throws before the main layout exists, for example during the intro.
        // currentDestination is then null and the else branch does a plain back.
        var navController: androidx.navigation.NavController? = null
        try {
            navController = findNavController(R.id.nav_host_fragment)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val currentDestination = navController?.currentDestination
        logger.debug("currentDestination ::: ${currentDestination?.id}")
        when (currentDestination?.id) {
            // Top-level tabs ask for confirmation before leaving.
            R.id.navigation_home, R.id.navigation_remember, R.id.navigation_search, R.id.navigation_menu -> {

                val builder = AlertDialog.Builder(this)
                val messageText = getString(R.string.app_name) + "를 종료하시겠습니까?\n"
                // The banner is reused, so it leaves the previous dialog first.
                (adView?.parent as? ViewGroup)?.removeView(adView)

                builder.setMessage(messageText).setView(adView)
                    .setCancelable(false).setPositiveButton("종료", ::handleExitChoice)
                    .setNegativeButton("취소", ::handleExitChoice).create().show()
            }
            R.id.navigation_hanja -> {
                val fragment = HanjaFragment.instance

                // 타입을 구분하여 처리한다.
                if (fragment != null && fragment.type == "home") {
                    // 이전 화면을 불러온다.
                    if (fragment.arguments?.getBoolean("is_remembered") == true) {
                        // Remembered and shuffled lists go straight back with no bookmark prompt.
                        super.onBackPressed()
                        return
                    }
                    if (fragment.arguments?.getBoolean("is_shuffle") == true) {
                        super.onBackPressed()
                        return
                    }

                    // Index 0 means nothing has been read yet, so no bookmark prompt is shown.
                    val index = fragment.hanjaViewModel.index.value
                    // 백버튼 누른 시점의 위치가 0보다 클 때만 책갈피 대화상자 노출
                    if (index != null && index > 0) {
                        val bookmark = fragment.hanjaViewModel.getHanjaItem(index)
                        // 백버튼 누른 시점의 한자 내용
                        val bookmarkedHanja = bookmark?.put("index", index)
                        // 기존에 책갈피를 했었고, 현재 위치의 한자가 같다면 책갈피 팝업창을 띄우지 않는다.
                        if (fragment.hanjaViewModel.bookmarkItem != null) {
                            val bookmarkedData = fragment.hanjaViewModel.bookmarkItem
                            val hanja: String? = bookmarkedData!!.getString("hanja")
                            // Leaving on the same hanja that is already bookmarked skips the
                            // prompt and clears the stored bookmark.
                            if (hanja == bookmarkedHanja!!.getString("hanja")) {
                                fragment.hanjaViewModel.bookmarkItem = null
                                super.onBackPressed()
                                return
                            }
                        }

                        // 초기화
                        fragment.hanjaViewModel.bookmarkItem = null

                        // 팝업창 리스너
                        val dialogSelected = DialogInterface.OnClickListener { dialog, which ->
                            handleBookmarkChoice(bookmarkedHanja, index, dialog, which)
                        }
                        val msg = "책갈피에 추가하시겠습니까?\n\n" + bookmarkedHanja?.run { getString("hanja") } + "\n" + bookmarkedHanja?.run { getString("huneum") }
                        // 팝업창 데이터
                        val builder = AlertDialog.Builder(this)
                        builder.setPositiveButton("추가", dialogSelected)
                            .setNegativeButton("취소", dialogSelected).setView(TextView(this).apply {
                                setTextAlignment(View.TEXT_ALIGNMENT_CENTER)
                                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
                                text = msg
                                val px = PViewUtil.convertDpToPixel(24f, this@MainActivity).toInt()
                                setPadding(px, px, px, px)
                            })
                        // 팝업창 보여준다.
                        builder.create().show()

                    } else {
                        super.onBackPressed()
                    }

                } else {
                    // 홈 타입이 아니면 별다른 처리 없이 바로 처리
                    super.onBackPressed()
                }
            }
            else -> {
                super.onBackPressed()
            }
        }
    }

    /**
     * 종료 팝업창 선택시 처리
     */
    private fun handleExitChoice(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> finish()
            DialogInterface.BUTTON_NEGATIVE -> {
                dialog.dismiss()
            }
        }
    }

    /**
     * Both buttons dismiss and go back right away. The registration request is not awaited, and
     * its result reaches BookmarkCallback.
     */
    private fun handleBookmarkChoice(bookmark: JSONObject?, index: Int, dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                // 책갈피 등록하기로 한 경우 서버로 전송한다.
                val hanja = bookmark?.optString("hanja")
                if (hanja != null) {
                    // Dashes are stripped from the device UUID, for example "ab-12-cd" becomes
                    // "ab12cd".
                    ApiClient(this@MainActivity).post(
                        "https://api.example/hanja/api/v1/bookmark/regist", JSONObject().put("org", "1").put("index", index)
                            .put("hanja", hanja).put("uuid", PCommonUtil.getDeviceUUID(this@MainActivity).replace("-", "")),
                        BookmarkCallback(this)
                    )
                }
                dialog.dismiss()
                // 책갈피 등록 후 종료
                super.onBackPressed()
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                // 책갈피에 등록하지 않고 종료
                dialog.dismiss()
                super.onBackPressed()
            }
        }
    }

    /**
     * API 결과를 기록하고 한자 화면으로 이동한다.
     */
    override fun onHanjaSaved(result: ApiClient.ApiResult) {
        logger.debug("$result")
        // Every saved result, whatever its content, is logged and then leads to the hanja screen.
        findNavController(R.id.nav_host_fragment).navigate(R.id.navigation_hanja, null, null)
    }

    /**
     * 실행 중에 푸시로 다시 진입한 경우 처리
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // 푸시로 진입한 경우 결과 힌트
        if (intent?.getStringExtra("option") == "daily_hanja") {
            // This handles a push tapped while the activity is already running. The same extra is
            // cleared afterwards, as in initMainContent.
            navigateToDaily()
        }
        // 푸시 옵션 값 해제
        intent?.removeExtra("option")
    }

    companion object {
        const val INITIAL_CODE = 0
    }
}
