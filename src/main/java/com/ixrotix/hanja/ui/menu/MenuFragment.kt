/*
 * Shows the account menu screen: it sets up the toolbar and menu buttons, and shows either a login
 * button or the signed-in user's name and sign-in provider logo. checkLogin reads the login state
 * from FirebaseAuth. It runs on each resume and after sign-out. When a user is present it asks
 * MenuViewModel for profile data, and the userInfo observer set up in onCreateView fills in the
 * name and logo once the server replies. The other buttons open LoginActivity or a WebViewActivity
 * page, or navigate to the settings and daily destinations through the activity's nav host.
 */
package com.ixrotix.hanja.ui.menu

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import com.google.firebase.auth.FirebaseAuth
import com.ixrotix.base.view.PBaseFragment
import com.ixrotix.hanja.LoginActivity
import com.ixrotix.hanja.R
import com.ixrotix.hanja.WebViewActivity
import com.ixrotix.hanja.databinding.FragmentMenuBinding
import org.json.JSONObject

class MenuFragment : PBaseFragment<FragmentMenuBinding>() {

    private lateinit var menuViewModel: MenuViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Scoped to this fragment, so the same MenuViewModel and its last userInfo value outlive
        // view recreation while the fragment lives.
        menuViewModel = ViewModelProvider(this)[MenuViewModel::class.java]
        val binding = FragmentMenuBinding.inflate(inflater, container, false)
        // Stored in the base class field so checkLogin and the listeners can reach the views after
        // onCreateView returns.
        this.binding = binding

        binding.collapsingToolbarLayout.setExpandedTitleTypeface(Typeface.DEFAULT_BOLD)
        binding.collapsingToolbarLayout.setCollapsedTitleTypeface(Typeface.DEFAULT)
        binding.toolbar.setTitle(R.string.title_menu)

        binding.btnLogin.setOnClickListener {
            startActivity(Intent(context, LoginActivity::class.java))
        }

        binding.btnLogout.setOnClickListener {
            binding.run {
                AlertDialog.Builder(context)
                    .setMessage("로그아웃 하시겠습니까?")
                    .setPositiveButton("로그아웃") { dialog, which ->
                        when (which) {
                            DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
                            // Sign-out clears the name and logo at once. checkLogin then swaps the
                            // buttons and shows the login prompt, and it skips the profile request
                            // because currentUser is now null.
                            DialogInterface.BUTTON_POSITIVE -> {
                                val mAuth = FirebaseAuth.getInstance()
                                mAuth.signOut()
                                textName.setText("로그인 해주세요.")
                                imageType.setImageDrawable(null)
                                imageType.isVisible = false
                                checkLogin()
                                dialog.dismiss()
                            }
                        }
                    }
                    .setNegativeButton("취소") { dialog, which -> dialog.dismiss() }
                    .show()
            }
        }

        binding.btnSettings.setOnClickListener {
            activity?.findNavController(R.id.nav_host_fragment)
                ?.navigate(R.id.navigation_settings)
        }

        binding.btnSchedule.setOnClickListener {
            activity?.run {
                startActivity(
                    Intent(context, WebViewActivity::class.java)
                        .putExtra("url", "https://app.example/hanja/schedule")
                        .putExtra("title", "한자시험 일정")
                )
            }
        }

        binding.btnDailyHanja.setOnClickListener {
            activity?.findNavController(R.id.nav_host_fragment)
                ?.navigate(R.id.navigation_daily)
        }

        // Observed with the view's lifecycle, so updates stop once the view is destroyed. The JSON
        // must contain type and name, or getString throws a JSONException. For a type other than
        // the four handled, the logo is left as it was, but the name is still updated.
        menuViewModel.userInfo.observe(viewLifecycleOwner) {
            when (it.getString("type")) {
                "google" -> {
                    binding.imageType.setImageResource(R.drawable.ic_google_logo)
                }
                "apple" -> {
                    // Only the Apple logo is tinted, using the colour that the theme's
                    // textColorPrimary attribute resolves to, so it follows the theme's primary
                    // text colour; the other logos are shown as drawn.
                    val dr = ResourcesCompat.getDrawable(resources, R.drawable.ic_apple_logo, requireContext().theme)
                    val textColorPrimary = TypedValue()
                    requireContext().theme.resolveAttribute(android.R.attr.textColorPrimary, textColorPrimary, true)
                    dr?.setTint(ContextCompat.getColor(
                        requireContext(),
                        textColorPrimary.resourceId
                    ))

                    binding.imageType.setImageDrawable(dr)
                }
                "kakao" -> {
                    binding.imageType.setImageResource(R.drawable.ic_kakao_logo)
                }
                "naver" -> {
                    binding.imageType.setImageResource(R.drawable.ic_naver_logo)
                }
            }
            binding.textName.text = it.getString("name")
        }

        return binding.root
    }

    /**
     * Rechecking on each resume refreshes the screen after returning from LoginActivity.
     */
    override fun onResume() {
        super.onResume()
        checkLogin()
    }

    /**
     * Must only run after onCreateView has set binding and menuViewModel.
     */
    private fun checkLogin() {
        val mAuth = FirebaseAuth.getInstance()
        val currentUser = mAuth.currentUser
        binding.run {
            if (currentUser != null) {
                btnLogin.isVisible = false
                btnLogout.isVisible = true
                imageType.isVisible = true

                menuViewModel.requestUserInfo(requireContext())
            } else {
                btnLogin.isVisible = true
                btnLogout.isVisible = false
                textName.text = "로그인 해주세요."
                imageType.isVisible = false
                imageType.setImageDrawable(null)
            }
        }
    }

}
