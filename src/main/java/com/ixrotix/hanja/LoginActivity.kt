/*
 * Routes sign-in through Google, Apple, Kakao and Naver into Firebase, and then into a backend
 * login request. Google and Apple sign in to Firebase directly, while Kakao and Naver first fetch
 * the provider profile, send a provider-suffixed uid to the backend for a custom token, and sign
 * in with that token. The Firebase sign-ins started here all report to authCompleteListener, which
 * takes a Firebase ID token, derives the provider type and posts it with userName; onCallback
 * dispatches the backend replies by request URL. userName is state shared across these steps, and
 * a successful login sets RESULT_LOGIN_SUCCESS and closes the screen.
 */
package com.ixrotix.hanja

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.OAuthProvider
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.user.UserApiClient
import com.navercorp.nid.NaverIdLoginSDK
import com.navercorp.nid.oauth.NidOAuthLogin
import com.navercorp.nid.oauth.OAuthLoginCallback
import com.navercorp.nid.profile.NidProfileCallback
import com.navercorp.nid.profile.data.NidProfileResponse
import com.ixrotix.base.view.PBaseActivity
import com.ixrotix.hanja.databinding.ActivityLoginBinding
import kr.peldezo.base.android.closeProgressBar
import kr.peldezo.base.android.logger
import kr.peldezo.base.android.rest.APICallback
import kr.peldezo.base.android.rest.APIRequest
import kr.peldezo.base.android.showProgressBar
import org.json.JSONObject

/**
 * Registers itself as the APICallback for its own backend requests, so both the custom-token reply
 * and the login reply arrive in onCallback on this instance.
 */
class LoginActivity : PBaseActivity(), APICallback {
    companion object {
        /**
         * Result code set just before finishing, and only after the backend login reply reports
         * status success.
         */
        const val RESULT_LOGIN_SUCCESS = 4001
    }

    private lateinit var binding: ActivityLoginBinding
    /**
     * Assigned by googleInit during onCreate, which runs before any button listener is attached,
     * so the Google button always finds it initialised.
     */
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    val RC_UNUSED = 5001
    /**
     * Request code for the Google account chooser; onActivityResult handles only results that
     * carry this code.
     */
    val RC_SIGN_IN = 9001
    /**
     * Name sent with the backend login call; the Google, Kakao and Naver paths set it before
     * Firebase sign-in and authCompleteListener reads it afterwards, while the Apple path assigns
     * it inside that listener.
     */
    var userName = "";

    override fun onCreate(savedInstanceState: Bundle?) {

        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        this.googleInit()

        binding.btnClose.setOnClickListener {
            finish()
        }

        binding.btnLoginApple.setOnClickListener {

            // If an earlier provider sign-in is still pending, its result is awaited instead of
            // starting another one, and a new Apple flow starts only when the pending one fails; a
            // successful pending result is only logged.
            val pending = FirebaseAuth.getInstance().pendingAuthResult;
            if(pending != null){
                pending.addOnSuccessListener { authResult ->
                    logger.info("checkPending:onSuccess:${authResult}");
                }.addOnFailureListener { e ->
                    logger.error("checkPending:onFailure")
                    this.appleLogin();
                }
            }else{
                logger.info("pending: null");
                this.appleLogin();
            }
        }

        // 구글
        binding.btnLoginGoogle.setOnClickListener {
            // Signing out first clears the remembered account so the chooser appears again; the
            // chooser is launched once sign-out completes, whether or not it succeeded.
            mGoogleSignInClient.signOut().addOnCompleteListener {
                val signInIntent = mGoogleSignInClient.signInIntent
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        }

        // 카카오
        binding.btnLoginKakao.setOnClickListener {

            // Logs out before logging in; the login below runs inside this callback whether logout
            // reported an error or not.
            UserApiClient.instance.logout { error ->
                if (error != null) {
                    logger.error("로그아웃 실패. SDK에서 토큰 삭제됨 ${error}")
                } else {
                    logger.error("로그아웃 성공. SDK에서 토큰 삭제됨")
                }


                // 카카오톡으로 로그인
                UserApiClient.instance.loginWithKakaoTalk(this) { token, error ->
                    if (error != null) {
                        logger.error("로그인 실패 $error")

                        // Only the NotSupported cause falls back to Kakao account login; any other
                        // error is only logged.
                        if (error is ClientError && error.reason == ClientErrorCause.NotSupported) {
                            // 카카오계정으로 로그인 공통 callback 구성
                            UserApiClient.instance.loginWithKakaoAccount(
                                this,
                                callback = { token, error ->
                                    if (error != null) {
                                        logger.error("로그인 실패 ${error}")
                                    } else if (token != null) {
                                        logger.info("로그인 성공")

                                        // The progress bar shown here stays up through the profile
                                        // fetch, the custom-token request and the Firebase
                                        // sign-in, and is closed in onCallback or in the failure
                                        // branches of authCompleteListener.
                                        showProgressBar()
                                        this.requestKakaoMe()
                                    }
                                })
                        }
                    } else if (token != null) {
                        logger.info("로그인 성공")

                        showProgressBar()
                        this.requestKakaoMe()
                    }
                }


            }
        }

        // 네이버
        binding.btnLoginNaver.setOnClickListener {
            // Clears any previous Naver session so authenticate asks for a fresh login.
            NaverIdLoginSDK.logout();

            NaverIdLoginSDK.authenticate(this, object : OAuthLoginCallback {
                override fun onSuccess() {
                    showProgressBar();

                    val profileCallback = object : NidProfileCallback<NidProfileResponse> {
                        override fun onSuccess(response: NidProfileResponse) {
                            logger.info("" + response.profile);

                            val profile = response.profile
                            if (profile != null) {
                                try {
                                    val id = profile.id
                                    val nick = profile.nickname
                                    // The Naver id gets an @naver suffix, e.g. 12345 becomes
                                    // 12345@naver; authCompleteListener later recognises Naver
                                    // users by this suffix on the Firebase uid.
                                    val uid = "${id}@naver"

                                    // A missing nickname is sent as an empty name.
                                    userName = nick ?: "";

                                    requestCreateCustomToken(uid);
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }

                        override fun onFailure(httpStatus: Int, message: String) {
                        }

                        override fun onError(errorCode: Int, message: String) {
                        }
                    }

                    // The profile is requested only from this success callback, once authenticate
                    // has completed.
                    NidOAuthLogin().callProfileApi(profileCallback);
                }

                override fun onFailure(httpStatus: Int, message: String) {
                    // 인증 실패
                }

                override fun onError(errorCode: Int, message: String) {
                    // 인증 에러
                }
            })
        }
    }

    /**
     * Requests an ID token for the web client id so that firebaseAuthWithGoogle can turn the
     * chosen account into a Firebase credential; the profile scope supplies the display name used
     * for userName.
     */
    private fun googleInit() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestProfile()
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
    }

    /**
     * Shared completion handler for the Google, Apple and custom-token Firebase sign-ins. Any
     * failure, either of sign-in or of the ID-token fetch, closes the progress bar without
     * contacting the backend.
     */
    private val authCompleteListener = OnCompleteListener<AuthResult> { task ->

        if (task.isSuccessful) {
            val currentUser = FirebaseAuth.getInstance().getCurrentUser();

            // HanjaApplication.needFirebaseTokenRefresh decides the forceRefresh flag, and
            // saveFirebaseTokenTime is called only after a token was fetched successfully.
            currentUser?.getIdToken(HanjaApplication.needFirebaseTokenRefresh(this))?.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    HanjaApplication.saveFirebaseTokenTime(this);

                    val idtoken = task.result!!.token;

                    var type = "";
                    val user = FirebaseAuth.getInstance().currentUser!!;
                    // Provider entries are checked in order and a later match overwrites type, so
                    // if both google.com and apple.com appear, the later entry wins. For Apple,
                    // userName becomes the email, or the uid when the email is null or empty.
                    for(prof in user.providerData){
                        logger.info("##################################${prof.providerId}");
                        if(prof.providerId == "google.com"){
                            type = "google";
                        }else if(prof.providerId == "apple.com"){
                            logger.info("email : ${FirebaseAuth.getInstance().currentUser!!.email}");
                            logger.info("displayName : ${FirebaseAuth.getInstance().currentUser!!.displayName}");
                            logger.info("uid : ${FirebaseAuth.getInstance().currentUser!!.uid}");
                            logger.info("phoneNumber : ${FirebaseAuth.getInstance().currentUser!!.phoneNumber}");

                            userName = if(FirebaseAuth.getInstance().currentUser!!.email.isNullOrEmpty()) {
                                FirebaseAuth.getInstance().currentUser!!.uid;
                            }else{
                                FirebaseAuth.getInstance().currentUser!!.email!!;
                            }

                            type = "apple";
                        }
                    }

                    // Kakao and Naver users are signed in with custom tokens whose uid carries the provider suffix
                    if(type.isEmpty()){
                        // When no google.com or apple.com entry matched, the uid suffix set in
                        // requestKakaoMe or in the Naver callback decides the type, e.g. 987@kakao
                        // gives kakao.
                        val uid = FirebaseAuth.getInstance().currentUser!!.uid;
                        if(uid.endsWith("@kakao")){
                            type = "kakao";
                        }else if(uid.endsWith("@naver")){
                            type = "naver";
                        }
                    }

                    // The reply comes back to onCallback, which recognises it by this login
                    // endpoint.
                    val param = JSONObject().put("id_token", idtoken).put("type", type).put("name", userName);
                    val req = APIRequest()
                    req.requestPost("https://api.example/hanja/api/v1/user/login", param, null, this)
                } else {
                    // Handle error -> task.getException();
                    task.exception?.printStackTrace()

                    closeProgressBar();
                }
            }
        } else {
            task.exception?.printStackTrace()

            closeProgressBar();
        }
    }

    /**
     * Starts the Apple web sign-in through Firebase with email and name scopes; the progress bar
     * is shown before launch and authCompleteListener closes it on failure.
     */
    private fun appleLogin(){
        val oAuthProvider = OAuthProvider.newBuilder("apple.com")
        oAuthProvider.setScopes(mutableListOf("email", "name"));

        val ctx = this;
        ctx.showProgressBar();
        FirebaseAuth.getInstance().startActivityForSignInWithProvider(ctx, oAuthProvider.build()).addOnCompleteListener(authCompleteListener);
    }

    /**
     * Asks the backend for a Firebase custom token for the given provider-suffixed uid; the
     * createToken branch of onCallback signs in with the returned token.
     */
    fun requestCreateCustomToken(firebaseUid : String){
        val param = JSONObject().put("firebase_uid", firebaseUid);
        val req = APIRequest()
        req.requestPost("https://api.example/hanja/api/v1/user/createToken", param, null, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when the chooser was cancelled or failed; that
                // case is only logged and the progress bar is never shown.
                val account = task.getResult(ApiException::class.java)!!
                Log.d("TAG", "onActivityResult(): success")
                showProgressBar();
                firebaseAuthWithGoogle(this, account, authCompleteListener);
            } catch (e: ApiException) { // The ApiException status code indicates the detailed failure reason.
                Log.d("TAG", "onActivityResult(): failure", e)
            }
        }
    }

    /**
     * Dispatches backend replies by comparing the request URL with the two endpoints; a reply
     * without data just closes the progress bar.
     */
    override fun onCallback(responseData: APIRequest.ResponseData) {
        val data = responseData.data;
        if(data != null){
            val url = responseData.url;
            if("https://api.example/hanja/api/v1/user/createToken" == url) {
                val result = data.optJSONObject("result");
                // optString with a null fallback yields null when custom_token is absent, and a
                // missing result object also gives null; in either case no sign-in happens and the
                // progress bar is closed.
                val customToken = result?.optString("custom_token", null);
                if (customToken != null) firebaseAuthWithCustomToken(this, customToken, authCompleteListener) else closeProgressBar();

            }else if("https://api.example/hanja/api/v1/user/login" == url) {
                closeProgressBar();

                // Only status success completes the flow; any other status leaves the activity
                // open with the progress bar already closed.
                val status = data.getString("status");
                if("success" == status){
                    var user = FirebaseAuth.getInstance().getCurrentUser();
                    if (user != null) {
                        Toast.makeText(this, "로그인 되었습니다.", Toast.LENGTH_SHORT).show()
                    }

                    // The result is set before finish so that the launching screen receives
                    // RESULT_LOGIN_SUCCESS.
                    setResult(RESULT_LOGIN_SUCCESS);
                    finish();
                }
            }
        } else {
            closeProgressBar();
        }
    }

    /**
     * userName is set before sign-in because authCompleteListener sends it afterwards: the display
     * name is used, falling back to the account id when it is null or empty. The listener is
     * registered with the activity, so it is dropped once the activity stops.
     */
    private fun firebaseAuthWithGoogle(activity: AppCompatActivity, acct: GoogleSignInAccount, onCompleteListener: OnCompleteListener<AuthResult>) {
        logger.info("firebaseAuthWithGoogle: " + acct.id)

        userName = if(acct.displayName.isNullOrEmpty()) {
            acct.id!!;
        }else{
            acct.displayName!!;
        }

        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        FirebaseAuth.getInstance().signInWithCredential(credential)
            .addOnCompleteListener(activity, onCompleteListener)
    }

    private fun firebaseAuthWithCustomToken(activity: AppCompatActivity, customToken: String, onCompleteListener: OnCompleteListener<AuthResult>) {
        logger.info("firebaseAuthWithCustomToken")
        FirebaseAuth.getInstance().signInWithCustomToken(customToken)
            .addOnCompleteListener(activity, onCompleteListener)
    }

    fun requestKakaoMe(){
        UserApiClient.instance.me { user, error ->
            if (error != null) {
                logger.error("사용자 정보 요청 실패 $error")
            }
            else if (user != null) {
                logger.info("사용자 정보 요청 성공" +
                        "\n회원번호: ${user.id}" +
                        "\n이메일: ${user.kakaoAccount?.email}" +
                        "\n닉네임: ${user.kakaoAccount?.profile?.nickname}" +
                        "\n프로필사진: ${user.kakaoAccount?.profile?.thumbnailImageUrl}")

                val uid = "${user.id}@kakao"
                userName = user.kakaoAccount?.profile?.nickname ?: "";
                requestCreateCustomToken(uid);
            }
        }
    }
}
