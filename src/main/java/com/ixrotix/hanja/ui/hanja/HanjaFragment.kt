/*
 * Shows a list of hanja one page at a time, with a drawing area, and loads the list through
 * HanjaViewModel according to the "type" argument. onCreateView sets up the toolbar, the buttons
 * and two LiveData observers, then starts loading. The first hanjaData emission builds the pager
 * adapter and, if given, moves to the "index" argument. Each index emission moves the pager,
 * updates the counter and rebinds the remember toggle to that item. The view option stored under
 * "pref_hanja_view_option" reaches HanjaPageFragment pages through instantiateItem, both from the
 * press-and-hold button and from the options dialog.
 */
package com.ixrotix.hanja.ui.hanja

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.auth.FirebaseAuth
import com.ixrotix.base.util.PPreferences
import com.ixrotix.base.view.PBaseActivity
import com.ixrotix.base.view.PBaseFragment
import com.ixrotix.hanja.LoginActivity
import com.ixrotix.hanja.R
import com.ixrotix.hanja.databinding.FragmentHanjaBinding
import kr.peldezo.base.android.closeProgressBar
import kr.peldezo.base.android.logger
import org.json.JSONArray
import org.json.JSONObject

class HanjaFragment : PBaseFragment<FragmentHanjaBinding>() {

    /**
     * Comes from the required "type" argument and picks both the toolbar title and which request
     * requestHanjaList makes.
     */
    lateinit var type:String
    lateinit var hanjaViewModel: HanjaViewModel

    /**
     * fragment is assigned in onCreateView and cleared in onDestroyView, so instance is null
     * before any view exists and after it is torn down.
     */
    companion object {
        var fragment : HanjaFragment? = null
        val instance : HanjaFragment? get() = fragment
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        hanjaViewModel =
            ViewModelProvider(this).get(HanjaViewModel::class.java)

        binding = FragmentHanjaBinding.inflate(inflater, container, false)

        // Stays hidden until the hanjaData observer first fires and makes it visible.
        binding.writeLayout.visibility = View.INVISIBLE
        fragment = this
        // Without arguments there is nothing to load, so the fragment backs out and returns the
        // bare root before any listener or observer is set, leaving type uninitialized.
        if(arguments == null) {
            activity?.onBackPressed()
            return binding.root
        }
        // A missing "type" throws here through the !! operator.
        type = requireArguments().getString("type")!!
        // Optional. A malformed JSON string makes the JSONObject constructor throw JSONException.
        arguments?.getString("bookmark_item")?.let {
            hanjaViewModel.bookmarkItem = JSONObject(it)
        }
        (activity as? PBaseActivity)?.setSupportActionBar(binding.toolbar)
        (activity as? PBaseActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as? PBaseActivity)?.supportActionBar?.setHomeButtonEnabled(true)
        setHasOptionsMenu(true)


        if(type == "home") {
            // A missing grade_name goes through toString and shows the text "null".
            binding.toolbar.title = (arguments?.getString("grade_name")).toString()
        } else if(type == "remember") {
            binding.toolbar.title = "암기 한자"
        } else if(type == "search"){
            binding.toolbar.title = "검색된 한자"
        } else if(type == "daily"){
            binding.toolbar.title = "오늘의 한자"
        }

        binding.toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        // While pressed, the page shows everything; on release the saved view option is restored
        binding.btnShow.setOnTouchListener{_, event ->
            when (event.action) {
                // Press sends option 0 to the page and release restores the stored option, e.g.
                // stored 2 gives 0 while held and 2 after. Any other action returns false.
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_UP -> {
                    val selectOption = if(event.action == MotionEvent.ACTION_UP) {
                        PPreferences.getInt(
                            requireContext(),
                            "pref_hanja_view_option",
                            0
                        )
                    } else {
                        0
                    }
                    (binding.viewPager.adapter?.instantiateItem(binding.viewPager, binding.viewPager.currentItem) as? HanjaPageFragment)?.let {
                        it.changeViewOption(selectOption)
                    }
                    true
                }
                else -> false
            }
        }

        // With swiping off, page changes reach the pager only through the index observer below.
        binding.viewPager.swipeable = false

        // Each emission closes the progress bar and replaces the whole adapter, so earlier page
        // fragments are rebuilt.
        hanjaViewModel.hanjaData.observe(viewLifecycleOwner) { hanjaData ->
            closeProgressBar()
            binding.writeLayout.visibility = View.VISIBLE
            binding.viewPager.adapter =
                object : FragmentStatePagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                    override fun getItem(position: Int): Fragment {
                        // Each page gets its item as a JSON string under "data". A null item
                        // passes a null string.
                        val data = hanjaViewModel.getHanjaItem(position)
                        return HanjaPageFragment().apply {
                            arguments = bundleOf("data" to data?.toString())
                        }
                    }

                    override fun getCount(): Int {
                        // The count comes from the emitted array, so a null emission gives a pager
                        // with zero pages.
                        return hanjaData?.length() ?: 0
                    }
                }

            if(type == "home" || type == "remember" || type == "search" || type == "daily") {
                // get is checked first because getInt would return 0 for a missing key and wrongly
                // jump to the first item.
                if(requireArguments().get("index") != null) {
                    hanjaViewModel.selectHanjaItem(requireArguments().getInt("index"))
                }
            }
        }

        binding.btnDrawClear.setOnClickListener {
            binding.drawView.restartDrawing()
        }

        binding.btnShowRect.setOnClickListener {
            binding.hanjaRectLayout.visibility = if(binding.hanjaRectLayout.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
        }

        hanjaViewModel.index.observe(viewLifecycleOwner) { index ->
            hanjaViewModel.getHanjaItem(index)?.let { hanjaItem ->
                binding.viewPager.currentItem = index
                // Shown 1-based: index 4 of a 20-item list reads "5 / 20".
                binding.textIndex.text = "${index + 1} / ${hanjaViewModel.hanjaData.value?.length()}"
                binding.drawView.restartDrawing()

                // The old listener is removed first so setting isChecked from the item's
                // "is_checked" does not call requestRemember. The new listener then captures this
                // item.
                binding.btnRemember.setOnCheckedChangeListener(null)
                logger.info("is checked ::::::::::::::::::::: ${hanjaItem}")
                logger.info("is checked ::::::::::::::::::::: ${hanjaItem.optBoolean("is_checked", false)}")
                binding.btnRemember.isChecked = hanjaItem.optBoolean("is_checked", false)
                binding.btnRemember.setOnCheckedChangeListener { buttonView, checked ->
                    if (FirebaseAuth.getInstance().currentUser != null) {
                        hanjaViewModel.requestRemember(
                            requireContext(),
                            hanjaItem,
                            checked
                        )
                    } else {
                        // Not logged in: undo the toggle and offer to log in
                        buttonView.isChecked = !checked
                        val builder = AlertDialog.Builder(requireContext())
                        val listener = DialogInterface.OnClickListener { dialog, which ->
                            when (which) {
                                DialogInterface.BUTTON_POSITIVE -> {
                                    val loginIntent = Intent(context, LoginActivity::class.java)
                                    // The request code is 0, but onActivityResult checks only the
                                    // result code.
                                    startActivityForResult(loginIntent, 0)
                                    dialog.dismiss()
                                }
                                DialogInterface.BUTTON_NEGATIVE -> {
                                    dialog.dismiss()
                                }
                            }
                        }
                        builder.setMessage("암기 기능은 로그인이 필요합니다.\n")
                        builder.setPositiveButton("로그인", listener)
                        builder.setNegativeButton("취소", listener)
                        builder.show()
                    }
                }
            } ?: run {
                // When getHanjaItem gives null for the index, the pager, counter and toggle keep
                // their previous state.
                Toast.makeText(context, "한자 정보를 가져오는데 실패하였습니다.", Toast.LENGTH_LONG).show()
            }
        }

        binding.btnPrev.setOnClickListener {
            hanjaViewModel.prev(requireContext())
        }

        binding.btnNext.setOnClickListener {
            hanjaViewModel.next(requireContext())
        }

        requestHanjaList()

        return binding.root
    }

    private fun requestHanjaList() {
        // Reads the same arguments as onCreateView. An unknown type makes no request.
        when(requireArguments().getString("type")!!) {
            "home" -> {
                val grade = requireArguments().getString("grade")!!
                // getBoolean returns false for an absent key, so both flags default off.
                val isRemembered = requireArguments().getBoolean("is_remembered")
                val isShuffle = requireArguments().getBoolean("is_shuffle")
                hanjaViewModel.requestHanjaList(
                    requireContext(),
                    grade,
                    isRemembered,
                    isShuffle
                )
            }
            "search" -> {
                val keyword = requireArguments().getString("keyword")!!
                hanjaViewModel.requestSearch(
                    requireContext(),
                    keyword
                )
            }
            "daily" -> {
                hanjaViewModel.dailyHanja(requireContext())
            }
            "remember" -> {
                // The remember list is passed in the arguments and parsed here, not fetched.
                // Without "remember_data" nothing is set and the loading state stays as it is.
                arguments?.getString("remember_data")?.let {
                    hanjaViewModel.setHanjaDataFromRememberData(JSONArray(it))
                }
            }
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When the login screen returns RESULT_LOGIN_SUCCESS, the list is reloaded so it reflects
        // the logged-in account.
        if(resultCode == LoginActivity.RESULT_LOGIN_SUCCESS) {
            // Fetches again with the same arguments so remembered flags reflect the signed-in
            // user.
            requestHanjaList()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the static reference so it does not outlive the view.
        fragment = null
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The menu is inflated into the toolbar, which was set as the support action bar in
        // onCreateView, and clicks are handled by the toolbar listener below.
        binding.toolbar.inflateMenu(R.menu.fragment_hanja)
        binding.toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_view_options -> {
                    context?.let { context ->
                        val builder = AlertDialog.Builder(context)
                        // The dialog preselects the stored option, 0 when none is saved.
                        builder.setSingleChoiceItems(R.array.arr_view_options, PPreferences.getInt(context, "pref_hanja_view_option", 0)) { dialog, which ->
                            logger.info("childCount : ${binding.viewPager.adapter?.count}")
                            // The choice is saved first so later pages can pick it up. It is then
                            // applied to the current page and to whichever neighbours exist, e.g.
                            // page 0 of 10 updates pages 0 and 1.
                            PPreferences.putInt(context, "pref_hanja_view_option", which)
                            (binding.viewPager.adapter?.instantiateItem(binding.viewPager, binding.viewPager.currentItem) as? HanjaPageFragment)?.changeViewOption(which)
                            if(binding.viewPager.currentItem - 1 >= 0) (binding.viewPager.adapter?.instantiateItem(binding.viewPager, binding.viewPager.currentItem - 1) as? HanjaPageFragment)?.changeViewOption(which)
                            if(binding.viewPager.currentItem + 1 < (binding.viewPager.adapter?.count ?: 0)) (binding.viewPager.adapter?.instantiateItem(binding.viewPager, binding.viewPager.currentItem + 1) as? HanjaPageFragment)?.changeViewOption(which)
                            dialog.dismiss()
                        }
                        builder.setTitle(R.string.action_view_options)
                        builder.show()
                    }
                    // Returning true marks the click handled, and other items fall through with
                    // false.
                    true
                }
                else -> {
                    false
                }
            }
        }
    }
}
