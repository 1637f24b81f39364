/*
 * Runs the menu screen: login and logout, the signed-in user's name and provider icon, and links
 * to daily hanja, settings and a schedule web page. onCreateView builds the view model and
 * binding, wires the buttons and observes userInfo. onStart calls refreshLoginState, so the header
 * follows HanjaApplication's login state each time the fragment starts, for example after
 * returning from LoginActivity. When the user is logged in, refreshLoginState posts a userInfo
 * request with the view model as the handler, and the userInfo observer fills in the name and
 * icon.
 */
package com.ixrotix.hanja.view.fragment.menu

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.ixrotix.hanja.HanjaApplication
import com.ixrotix.hanja.LoginActivity
import com.ixrotix.hanja.R
import com.ixrotix.hanja.WebViewActivity
import com.ixrotix.hanja.api.ApiClient
import com.ixrotix.hanja.databinding.FragmentMenuBinding
import com.ixrotix.base.view.PBaseFragment
import com.ixrotix.hanja.ui.menu.MenuViewModel

import org.json.JSONObject

class MenuFragment : PBaseFragment<FragmentMenuBinding>() {
    lateinit var menuViewModel: MenuViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        menuViewModel = ViewModelProvider(this)[MenuViewModel::class.java]
        binding = FragmentMenuBinding.inflate(inflater, container, false)
        initData()
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        refreshLoginState()
    }

    private fun initData() {
        initView()
        initObserver()
    }

    private fun initView() {
        binding.collapsingToolbarLayout.setExpandedTitleTypeface(Typeface.DEFAULT_BOLD)
        binding.collapsingToolbarLayout.setCollapsedTitleTypeface(Typeface.DEFAULT)
        binding.toolbar.setTitle(R.string.title_menu)
        binding.btnLogin.setOnClickListener {
            startActivity(Intent(requireContext(), LoginActivity::class.java))
        }
        binding.btnLogout.setOnClickListener {
            HanjaApplication.logout(requireContext())
            // This refresh is needed because logging out does not restart the fragment, so onStart
            // would not update the buttons.
            refreshLoginState()
        }
        binding.btnDailyHanja.setOnClickListener {
            findNavController().navigate(R.id.navigation_daily)
        }
        binding.btnSettings.setOnClickListener {
            findNavController().navigate(R.id.navigation_settings)
        }
        binding.btnSchedule.setOnClickListener {
            // The page address and screen title travel to WebViewActivity as the "url" and "title"
            // extras.
            startActivity(Intent(requireActivity(), WebViewActivity::class.java)
                .putExtra("url", "https://app.example/hanja/schedule").putExtra("title", "한자시험 일정"))
        }
    }

    private fun initObserver() {
        menuViewModel.userInfo.observe(viewLifecycleOwner) {
            // A null value, or a type not listed here, matches no branch and leaves the previous
            // icon in place. If the "type" key is missing, getString throws JSONException.
            when (it?.getString("type")) {
                "kakao" -> binding.imageType.setImageResource(R.drawable.ic_kakao_logo)
                "naver" -> binding.imageType.setImageResource(R.drawable.ic_naver_logo)
                "google" -> binding.imageType.setImageResource(R.drawable.ic_google_logo)
                "apple" -> {
                    // Only the apple logo is tinted at runtime to the theme's primary text color;
                    // the other logos are shown as they are.
                    val drawable = ResourcesCompat.getDrawable(resources,
                        R.drawable.ic_apple_logo, requireContext().theme)
                    val typedValue = TypedValue()
                    // Only typedValue.resourceId is read, so this expects the attribute to resolve
                    // to a color resource.
                    requireContext().theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true)
                    // getDrawable can return null, in which case the tint is skipped and the image
                    // is cleared.
                    drawable?.setTint(ContextCompat.getColor(requireContext(), typedValue.resourceId))
                    binding.imageType.setImageDrawable(drawable)
                }
            }
            // When the value is null the name becomes empty, because the TextView receives null
            // text.
            binding.textName.text = it?.getString("name")
        }
    }

    fun refreshLoginState() {
        val context = requireContext()
        if (HanjaApplication.isLoggedIn(context)) {
            binding.btnLogin.visibility = View.GONE
            binding.btnLogout.visibility = View.VISIBLE
            binding.imageType.visibility = View.VISIBLE
            // The body is an empty JSON object. The view model is passed directly as the response
            // handler.
            ApiClient(context).post(
                "https://app.example/hanja/api/v1/user/userInfo",
                JSONObject(), menuViewModel
            )
        } else {
            binding.btnLogin.visibility = View.VISIBLE
            binding.btnLogout.visibility = View.GONE
            binding.textName.text = "로그인 해주세요."
            binding.imageType.visibility = View.GONE
            // The icon is cleared so that a later login whose type matches no branch does not show
            // the previous user's logo.
            binding.imageType.setImageDrawable(null)
        }
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
