/*
 * Shows one hanja entry passed as a JSON string in the "data" argument: the character, its
 * reading, its radical and stroke count, and a button that opens a dictionary search in
 * WebViewActivity. Whether the character and reading are shown follows the page's view model
 * option. That option starts from a stored preference and can be changed later through
 * changeViewOption. The observer also shows or hides the show button on the HanjaFragment taken
 * from its static instance.
 */
package com.ixrotix.hanja.ui.hanja

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.ixrotix.base.util.PPreferences
import com.ixrotix.hanja.WebViewActivity
import com.ixrotix.hanja.databinding.FragmentHanjaPageBinding

import java.util.Locale

import org.json.JSONObject

class HanjaPageFragment : Fragment() {

    private lateinit var hanjaPageViewModel: HanjaPageViewModel
    private lateinit var binding: FragmentHanjaPageBinding
    private var hanjaFragment: HanjaFragment? = null

    @SuppressLint("SetTextI18n")
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        hanjaPageViewModel =
            ViewModelProvider(this).get(HanjaPageViewModel::class.java)
        binding = FragmentHanjaPageBinding.inflate(inflater, container, false)
        // item is null when there is no "data" argument. getString on it throws JSONException if a
        // key is missing.
        val item = arguments?.getString("data")?.let { JSONObject(it) }
        // This may be null, and then every ?. call on it below does nothing.
        hanjaFragment = HanjaFragment.instance

        // The default of 0 matches neither case in the observer, so both texts stay visible.
        val viewOption = PPreferences.getInt(requireContext(), "pref_hanja_view_option", 0)
        hanjaPageViewModel.changeViewOption(viewOption)

        binding.textHanja.textLocale = Locale.KOREA
        binding.textHanja.text = item?.getString("hanja")
        binding.textHuneum.text = item?.getString("huneum")

        // A reading of 16 or more characters gets 17dp, half the normal 34dp.
        if (binding.textHuneum.text.length > 15) {
            binding.textHuneum.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
        }
        else {
            binding.textHuneum.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 34f)
        }
        // If item is null, each part is written as the text "null".
        binding.textInfo.text = "부수 : " + item?.getString("busu") + " / 총획 : " + item?.getString("chonghoek") + "획"
        // View option 1 hides the hanja, 2 hides the reading; the parent's show button reveals it
        hanjaPageViewModel.viewOption.observe(viewLifecycleOwner) {
            // Both views are made visible first, so a change from option 1 to option 2 does not
            // leave both hidden.
            binding.textHanja.visibility = View.VISIBLE
            binding.textHuneum.visibility = View.VISIBLE
            hanjaFragment?.binding?.btnShow?.visibility = View.GONE
            if (it != null && it == 1) {
                binding.textHanja.visibility = View.INVISIBLE
                hanjaFragment?.binding?.btnShow?.visibility = View.VISIBLE
            }
            else if (it != null && it == 2) {
                binding.textHuneum.visibility = View.INVISIBLE
                hanjaFragment?.binding?.btnShow?.visibility = View.VISIBLE
            }
        }
        binding.btnNaverDic.setOnClickListener {
            startActivity(Intent(context, WebViewActivity::class.java)
                .putExtra("title", "네이버 한자사전")
                .putExtra("url", "https://hanja.dict.naver.com/search?query=" + item?.getString("hanja"))
            )
        }

        return binding.root
    }

    /**
     * This must only be called after onCreateView, because hanjaPageViewModel is lateinit and
     * would otherwise throw.
     */
    fun changeViewOption(viewOption: Int) {
        hanjaPageViewModel.changeViewOption(viewOption)
    }
}
