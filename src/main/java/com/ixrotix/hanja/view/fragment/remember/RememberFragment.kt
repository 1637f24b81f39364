/*
 * Shows the logged-in user's memorization list, filtered by a target grade and ordered by a sort
 * key that are both read from default shared preferences into RememberViewModel. onCreateView
 * wires the views, observes rememberList to rebuild the title and adapter, and posts a grade-list
 * request handled by GradeListCallback. loadRememberList either posts the list request or shows
 * the login prompt, and a successful login result runs it again.
 */
package com.ixrotix.hanja.view.fragment.remember

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrotix.hanja.HanjaApplication
import com.ixrotix.hanja.LoginActivity
import com.ixrotix.hanja.R
import com.ixrotix.hanja.api.ApiClient
import com.ixrotix.hanja.databinding.FragmentRememberBinding
import com.ixrotix.hanja.view.ActionClickListener
import com.ixrotix.base.view.PBaseFragment
import com.ixrotix.hanja.view.fragment.bookmark.GradeListCallback
import org.json.JSONObject

class RememberFragment : PBaseFragment<FragmentRememberBinding>() {

    companion object {
        const val DEFAULT_POSITION = 0
    }

    // ViewModel 선언
    lateinit var rememberViewModel: RememberViewModel

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // ViewModel 초기화
        rememberViewModel = ViewModelProvider(this)[RememberViewModel::class.java]

        binding = FragmentRememberBinding.inflate(inflater, container, false)
        // The login prompt starts hidden; only loadRememberList shows it, when no user is logged
        // in.
        binding.needLoginLayout.visibility = View.GONE

        // 로그인 상태가 아니면 ViewModel 의 값을 초기화합니다.
        if (!HanjaApplication.isLoggedIn(requireContext())) {
            rememberViewModel.loginState.value = null
        }

        // 학습여부 정렬 순서 가져오기
        val memember_sort = PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getString("pref_memember_sort", null)
        // 저장된 정렬 순서가 없으면 빈 값으로 설정
        rememberViewModel.selectedSort = if (memember_sort != null) {
            // A missing preference becomes an empty string rather than null, and the same value is
            // later sent as the sort field of the list request.
            memember_sort
        } else {
            ""
        }

        // 시험예정등급 가져오기
        val pref_memember_grade = PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getString("pref_memember_grade", null)
        // 저장된 설정값이 없으면 빈 값으로 설정
        rememberViewModel.grade = if (pref_memember_grade != null) {
            // With an empty grade, only a gradeList entry whose grade is also empty can match, so
            // the title usually gets no grade suffix.
            pref_memember_grade
        } else {
            ""
        }

        binding.collapsingToolbarLayout.setExpandedTitleTypeface(Typeface.DEFAULT_BOLD)
        binding.collapsingToolbarLayout.setCollapsedTitleTypeface(Typeface.DEFAULT)
        binding.toolbar.setTitle(R.string.title_remember)

        binding.btnLogin.setOnClickListener(ActionClickListener(this, 3))

        // 학습 현황 로드 성공 시 실행됩니다.
        rememberViewModel.rememberList.observe(viewLifecycleOwner) { rememberList ->
            binding.needLoginLayout.visibility = View.GONE
            binding.list.visibility = View.VISIBLE

            if (rememberList != null) {
                // An empty list still falls through: the toast is shown, then the title reads 암기장
                // (0) and an empty adapter is set.
                if (rememberList.length() == 0) {
                    Toast.makeText(context, "조회 결과가 없습니다.", Toast.LENGTH_SHORT).show()
                }

                // 제목 등급 정보 추출
                val grades = rememberViewModel.gradeList
                // The suffix comes from gradeList as it stands when the list arrives; the safe
                // cast below skips entries that are not JSONObject.
                val output_grades = (0 until grades.length()).map { grades[it] }
                var string_grade = ""
                for (one_grade in output_grades) {
                    val grade_item = one_grade as? JSONObject
                    if (grade_item != null) {
                        val grade = grade_item.getString("grade")
                        if (grade == rememberViewModel.grade) {
                            string_grade = " - " + grade_item.getString("grade_name")
                            break
                        }
                    }
                }

                // For example, 12 items with a matching entry whose grade_name is X give 암기장 (12)
                // - X, and with no match the title is 암기장 (12).
                binding.collapsingToolbarLayout.title = "암기장 (" + rememberList.length() + ")" + string_grade

                // A new adapter is built on every emission, replacing the one set by the previous
                // emission.
                binding.list.adapter = RememberAdapter(rememberList, this@RememberFragment)
            }
        }

        binding.btnSort.setOnClickListener(ActionClickListener(this, 6))

        // 등급별 자격 목록 가져오기
        ApiClient(requireContext()).post(
            "https://api.example/hanja/api/v1/grade/gradeList",
            JSONObject().put("org", "1"),
            GradeListCallback(this, 1)
        )

        return binding.root
    }

    /**
     * The guard matters because requireContext throws when the fragment is not attached, which can
     * happen if this runs after the fragment is removed.
     */
    fun loadRememberList() {
        // Fragment가 액티비티에 연결되어 있을 때만 실행
        if (!isAdded) return

        // 로그인 상태에 따라 UI 업데이트
        if (HanjaApplication.isLoggedIn(requireContext())) {
            binding.needLoginLayout.visibility = View.GONE
            binding.list.visibility = View.VISIBLE

            val context = requireContext()
            // The response goes to RememberListCallback, which receives the view model; in this
            // class the list is drawn only by the rememberList observer set in onCreateView.
            ApiClient(context).post(
                "https://api.example/hanja/api/v1/remember/rememberList",
                JSONObject()
                    .put("org", "1")
                    .put("grade", rememberViewModel.grade)
                    .put("sort", rememberViewModel.selectedSort),
                RememberListCallback(context, rememberViewModel)
            )
        } else {
            binding.needLoginLayout.visibility = View.VISIBLE
            binding.list.visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // Only RESULT_LOGIN_SUCCESS triggers a reload; every other result leaves the list untouched.
        if (resultCode == LoginActivity.RESULT_LOGIN_SUCCESS) {
            // A successful login reloads with the current grade and sort, so the list replaces the
            // login prompt.
            loadRememberList()
        }
    }

    class RememberViewHolder : RecyclerView.ViewHolder {
        constructor(view: View) : super(view) {

        }
    }
}
