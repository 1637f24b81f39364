/*
 * Shows the signed-in user's saved hanja list, filtered by grade and ordered by a chosen sort. On
 * view creation it restores the saved sort and grade from preferences, then posts for the grade
 * list, stores it in the view model and only then asks for the saved list. The rememberData
 * observer rebuilds the toolbar title and the list adapter on every emission. The sort dialog
 * writes new choices back to the view model and preferences before reloading, and a successful
 * login result also reloads.
 */
package com.ixrotix.hanja.ui.remember

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth
import com.ixrotix.base.util.PPreferences
import com.ixrotix.base.view.PBaseFragment
import com.ixrotix.hanja.LoginActivity
import com.ixrotix.hanja.R
import com.ixrotix.hanja.databinding.DialogSortInnerViewBinding
import com.ixrotix.hanja.databinding.FragmentRememberBinding

import java.util.Locale

import kr.peldezo.base.android.logger
import kr.peldezo.base.android.rest.APIRequest
import kr.peldezo.base.android.toMutableList

import org.json.JSONObject

/**
 * 암기장 Fragment
 */
class RememberFragment : PBaseFragment<FragmentRememberBinding>() {

    /**
     * 암기장 리스트 Model
     */
    private lateinit var rememberViewModel: RememberViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view model is scoped to this fragment, so it outlives view recreation and keeps
        // gradeData and the selections.
        rememberViewModel = ViewModelProvider(this).get(RememberViewModel::class.java)
        binding = FragmentRememberBinding.inflate(inflater, container, false)

        // 로그인 필요 화면은 기본으로 숨긴다.
        binding.needLoginLayout.visibility = View.GONE

        // 저장된 정렬/급수 조건을 불러온다.
        rememberViewModel.selectedSort = PPreferences.getString(requireContext(), "pref_memember_sort") ?: ""
        // An empty grade means no grade filter, which matches spinner position 0 in the dialog;
        // the sort is stored as a spinner index in string form.
        rememberViewModel.selectedGrade = PPreferences.getString(requireContext(), "pref_memember_grade") ?: ""

        // 타이틀 세팅
        binding.collapsingToolbarLayout.setExpandedTitleTypeface(Typeface.DEFAULT_BOLD)
        binding.collapsingToolbarLayout.setCollapsedTitleTypeface(Typeface.DEFAULT)
        binding.toolbar.setTitle(R.string.title_remember)

        binding.btnLogin.setOnClickListener {
            // Request code 0 is not checked later; onActivityResult reacts only to the result
            // code.
            startActivityForResult(Intent(context, LoginActivity::class.java), 0)
        }

        // 암기 리스트 상태값을 감지하여 UI를 세팅해준다.
        rememberViewModel.rememberData.observe(viewLifecycleOwner, {
            binding.needLoginLayout.visibility = View.GONE
            binding.list.visibility = View.VISIBLE

            // A null value means loading failed; the title and previous adapter are left
            // untouched.
            if (it == null) {
                Toast.makeText(context, "한자 정보를 가져오는데 실패하였습니다.", Toast.LENGTH_LONG).show()
            } else {
                if (it.length() == 0) {
                    Toast.makeText(context, "조회 결과가 없습니다.", Toast.LENGTH_SHORT).show()
                }

                var gradeItem: JSONObject? = null
                // Linear search for the grade entry whose "grade" equals selectedGrade, stopping
                // at the first match; with an empty selectedGrade no entry matches unless one has
                // an empty grade, so no subtitle is shown.
                for (item in rememberViewModel.gradeData.toMutableList()) {
                    (item as? JSONObject)?.let {
                        if (it.getString("grade") == rememberViewModel.selectedGrade) {
                            gradeItem = it
                        }
                    }
                    if (gradeItem != null) break
                }
                // Example: 12 items with a matching grade_name of "A" gives the title "암기장 (12) -
                // A".
                val subTitle = gradeItem?.let { " - " + it.getString("grade_name") } ?: ""
                binding.collapsingToolbarLayout.title = "암기장 (${it.length()})${subTitle}"

                // A new adapter is built on every emission and captures that emission's JSONArray,
                // replacing any previous adapter.
                binding.list.adapter = object : RecyclerView.Adapter<RememberListViewHolder>() {
                    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RememberListViewHolder {
                        return RememberListViewHolder(
                            LayoutInflater.from(parent.context).inflate(R.layout.item_remember, parent, false)
                        )
                    }

                    override fun getItemCount(): Int {
                        return it.length()
                    }

                    override fun onBindViewHolder(holder: RememberListViewHolder, position: Int) {
                        // Positions map directly to array indices; getString throws JSONException
                        // if a key is absent.
                        val item = it.getJSONObject(position)
                        holder.itemView.run {
                            findViewById<TextView>(R.id.text_hanja).setTextLocale(Locale.KOREA)
                            findViewById<TextView>(R.id.text_hanja).text = item.getString("hanja")
                            findViewById<TextView>(R.id.text_huneum).text = item.getString("huneum")
                            findViewById<TextView>(R.id.text_hanja_info).text = item.getString("grade_name") + "\n부수 : " + item.getString("busu") + " / 총획 : " + item.getString("chonghoek") + "획"

                            setOnClickListener {
                                // The click reads rememberData at click time and passes the whole
                                // list as a string together with the tapped position and current
                                // filters, so the destination can work over the same list.
                                activity?.findNavController(R.id.nav_host_fragment)?.navigate(
                                    R.id.navigation_hanja,
                                    bundleOf(
                                        "grade" to rememberViewModel.selectedGrade,
                                        "sort" to rememberViewModel.selectedSort,
                                        "type" to "remember",
                                        "index" to position,
                                        "remember_data" to rememberViewModel.rememberData.value.toString()
                                    )
                                )
                            }
                        }
                    }
                }
            }
        })

        // 정렬 선택
        binding.btnSort.setOnClickListener {
            // The grade spinner needs the grade list, so until the grade request succeeds the
            // button does nothing.
            if (rememberViewModel.gradeData.length() == 0) {
                return@setOnClickListener
            }

            val inner = DialogSortInnerViewBinding.inflate(LayoutInflater.from(context))
            inner.spinnerSort.adapter = ArrayAdapter(
                requireContext(), R.layout.view_simple_text, resources.getStringArray(R.array.arr_remember_sort)
            )

            if (rememberViewModel.selectedSort.isNullOrEmpty().not()) {
                // The saved sort is a spinner index; toInt throws if the stored text is not a
                // number.
                inner.spinnerSort.setSelection(rememberViewModel.selectedSort.toInt())
            }

            val dialogCallback = { dialog: DialogInterface, which: Int ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        val sort = inner.spinnerSort.selectedItemPosition
                        rememberViewModel.selectedSort = sort.toString()

                        // Position 0 is the leading "전체" entry, so it clears the grade; position n
                        // maps to gradeData index n - 1, e.g. position 3 reads gradeData[2].
                        if (inner.spinnerGrade.selectedItemPosition <= 0) {
                            rememberViewModel.selectedGrade = ""
                        } else {
                            rememberViewModel.selectedGrade = rememberViewModel.gradeData.getJSONObject(inner.spinnerGrade.selectedItemPosition - 1).getString("grade")
                        }

                        // Persisting both lets the next onCreateView restore the same filter.
                        PPreferences.putString(requireContext(), "pref_memember_sort", rememberViewModel.selectedSort)
                        PPreferences.putString(requireContext(), "pref_memember_grade", rememberViewModel.selectedGrade)
                        logger.info(rememberViewModel.selectedGrade + " /// " + rememberViewModel.selectedSort)

                        // The reload runs before the dialog closes; its result arrives through the
                        // rememberData observer.
                        requestRememberList()

                        dialog.dismiss()
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                        dialog.dismiss()
                    }
                }
            }

            // One slot longer than the grade list to hold the leading "전체" entry.
            val items = Array(rememberViewModel.gradeData.length() + 1) { "" }
            items[0] = "전체"
            for (i in 0 until rememberViewModel.gradeData.length()) {
                items[i + 1] = rememberViewModel.gradeData.getJSONObject(i).getString("grade_name")
            }

            inner.spinnerGrade.adapter = ArrayAdapter(
                requireContext(), R.layout.view_simple_text, items
            )

            if (rememberViewModel.selectedGrade.isNullOrEmpty().not()) {
                for (i in 0 until rememberViewModel.gradeData.length()) {
                    if (rememberViewModel.gradeData.getJSONObject(i).getString("grade") == rememberViewModel.selectedGrade) {
                        // Offset by one for the leading entry; if no grade matches, the spinner
                        // stays on "전체".
                        inner.spinnerGrade.setSelection(i + 1)
                        break
                    }
                }
            }

            val builder = AlertDialog.Builder(requireContext())
            builder.setTitle("조회 조건 설정")
            builder.setView(inner.root)
            builder.setPositiveButton("조회", dialogCallback)
            builder.setNegativeButton("취소", dialogCallback)
            builder.show()
        }

        // 급수 목록을 받아온 뒤 암기장을 조회한다.
        APIRequest().requestPost("https://hanja-api.example/hanja/api/v1/grade/gradeList",
            JSONObject().put("org", "1"), null) {
            // If the response lacks result.list, nothing further happens: gradeData is not set and
            // the saved list is never requested.
            val gradeData = it.data?.optJSONObject("result")?.optJSONArray("list") ?: return@requestPost

            rememberViewModel.gradeData = gradeData

            // The saved list is requested only after grades arrive, so the title lookup and the
            // dialog have data to use.
            requestRememberList()
        }

        return binding.root
    }

    private fun requestRememberList() {
        // Signed-in state comes from the Firebase current user; when signed out, the login prompt
        // replaces the list and no request is made.
        if (FirebaseAuth.getInstance().currentUser != null) {
            binding.needLoginLayout.visibility = View.GONE
            binding.list.visibility = View.VISIBLE

            // The view model delivers the response through rememberData, which the observer above
            // renders.
            rememberViewModel.requestRememberList(requireContext())
        } else {
            binding.needLoginLayout.visibility = View.VISIBLE
            binding.list.visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // requestCode is ignored, so any caller returning RESULT_LOGIN_SUCCESS to this fragment
        // triggers a reload.
        when (resultCode) {
            // Only RESULT_LOGIN_SUCCESS reloads the list. Any other result leaves the screen
            // unchanged.
            LoginActivity.RESULT_LOGIN_SUCCESS -> {
                requestRememberList()
            }
        }

    }

    /**
     * Holds only the item view; child views are looked up by id in onBindViewHolder on every bind.
     */
    class RememberListViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
