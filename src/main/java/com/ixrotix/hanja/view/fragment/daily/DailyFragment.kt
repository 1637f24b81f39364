/*
 * Builds the daily hanja screen. It reads a saved flag to set up the toggle, shows today's date,
 * and posts a grade-list request through ApiClient, passing the view model whose gradeList
 * LiveData the fragment then observes. A non-empty result is saved to default shared preferences
 * together with today's date and then shown through GradeAdapter; a null result shows a failure
 * toast instead. A LiveData for denied notification permission drives a toast, and
 * buildNotificationMessage composes a schedule label from the day and time preferences.
 */
package com.ixrotix.hanja.view.fragment.daily

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.innovattic.rangeseekbar.RangeSeekBar
import com.ixrotix.hanja.R
import com.ixrotix.hanja.api.ApiClient
import com.ixrotix.hanja.databinding.FragmentDailyBinding
import com.ixrotix.hanja.databinding.ItemGradeBinding
import com.ixrotix.hanja.view.ActionClickListener
import com.ixrotix.base.view.PBaseFragment
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DailyFragment : PBaseFragment<FragmentDailyBinding>() {
    companion object {
        /**
         * Exposed as a plain static field so Java callers can read DailyFragment.DEFAULT_INDEX
         * without going through Companion.
         */
        @JvmField
        val DEFAULT_INDEX: Int = 0
    }

    lateinit var viewModel: DailyViewModel
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Scoped to this fragment, so the same view model instance survives configuration changes
        // while the fragment lives.
        viewModel = ViewModelProvider(this)[DailyViewModel::class.java]

        val view = inflater.inflate(R.layout.fragment_daily, container, false)

        // Throws "Missing required view with ID: ..." when a required view is absent
        binding = FragmentDailyBinding.bind(view)

        binding.toolbar.setNavigationOnClickListener { findNavController().navigateUp() }

        // Defaults to false when the preference was never written; the same value sets both the
        // switch and whether the detail text is enabled.
        val switchDailyHanjaEnabled = PreferenceManager.getDefaultSharedPreferences(
            requireContext()
        ).getBoolean("pref_daily_hanja_enabled",false)

        binding.switchDailyHanja.isChecked = switchDailyHanjaEnabled
        binding.textDailyHanjaDetail.isEnabled = switchDailyHanjaEnabled
        // Attached after isChecked is assigned, so restoring the saved state does not fire
        // DailyToggleListener.
        binding.switchDailyHanja.setOnCheckedChangeListener(DailyToggleListener(this))

        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        binding.textDate.text = "오늘의 한자 (" + sdf.format(Calendar.getInstance().time) + ")"

        val apiClient = ApiClient(requireContext())
        val endpoint = "https://api.service.example/hanja/api/v1/grade/gradeList"
        val jsonObject = JSONObject()
        jsonObject.put("org", "1")
        apiClient.post(endpoint, jsonObject, viewModel)
        // Observers use viewLifecycleOwner so they stop receiving updates once this view is
        // destroyed, even if the fragment itself lives on.
        viewModel.notificationPermissionDenied.observe(viewLifecycleOwner) {
            NotificationPermissionCallback(this)(it)
        }

        // Three outcomes: null shows a toast and leaves the list unset; an empty array gets an
        // adapter but is not stored; a non-empty array is stored first and then shown.
        viewModel.gradeList.observe(viewLifecycleOwner) {
            if (it != null) {
                if (it.length() > 0) {
                    val dateFormat =
                        SimpleDateFormat("yyyyMMdd", Locale.getDefault())

                    // Stored as one JSON string with keys list and date, where date is the
                    // eight-digit yyyyMMdd form of the current day.
                    val stringifiedDailyHanja =
                        JSONObject().put("list", it).put("date", dateFormat.format(Calendar.getInstance().time)).toString()

                    val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())

                    with(prefs.edit()) {
                        putString("pref_daily_hanja_stored", stringifiedDailyHanja)
                        // commit writes synchronously and returns only after the value is
                        // persisted, unlike apply.
                        commit()
                    }
                }
                binding.list.adapter = GradeAdapter(this, it)
            } else {
                Toast.makeText(context, "한자 정보를 가져오는데 실패하였습니다.", Toast.LENGTH_LONG).show()
            }
        }

        binding.fatHanja.setOnClickListener(
            ActionClickListener(this, 1)
        )

        return binding.root
    }

    /**
     * Translates seek-bar positions into grade names; min and max are used directly as indexes
     * into gradeList, so they must stay within its bounds or getJSONObject throws.
     */
    class GradeRangeListener(
        private val itemGradeBinding: ItemGradeBinding,
        private val gradeList: JSONArray
    ) : RangeSeekBar.SeekBarChangeListener {
        override fun onStartedSeeking() {

        }

        override fun onStoppedSeeking() {

        }

        override fun onValueChanged(min: Int, max: Int) {
            val gradeOfMin = gradeList.getJSONObject(min)
            itemGradeBinding.minGrade.text = gradeOfMin.getString("grade_name")
            val gradeOfMax = gradeList.getJSONObject(max)
            itemGradeBinding.maxGrade.text = gradeOfMax.getString("grade_name")
        }
    }

    class GradeViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Used as a plain function on the observed Boolean; only true produces a toast, and false does
     * nothing.
     */
    class NotificationPermissionCallback(
        private val dailyFragment: DailyFragment
    ) : (Boolean) -> Unit {
        override fun invoke(denied: Boolean) {
            if (denied) {
                Toast.makeText(dailyFragment.requireContext(), "[설정 > 알림 설정]에서 알림을 허용해 주세요.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Registered in a property initializer so registration happens when the fragment is
     * constructed, before it is created, as the Activity Result API requires; the result itself is
     * ignored here.
     */
    val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    /**
     * With the default preferences and min A, max B, this returns "[A~B] 월,화,수,목,금 오전 8:30 알림".
     */
    fun buildNotificationMessage(min: String, max: String): String {
        var daysOfWeek: String
        val notificationFormat = "[%s~%s] %s %s %s:%s 알림"
        var hour: Int
        val sunday = PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getBoolean("pref_daily_hanja_sunday",false)
        val monday = PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getBoolean("pref_daily_hanja_monday",true)
        val tuesday = PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getBoolean("pref_daily_hanja_tuesday",true)
        val wednesday = PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getBoolean("pref_daily_hanja_wednesday",true)
        val thursday = PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getBoolean("pref_daily_hanja_thursday",true)
        val friday = PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getBoolean("pref_daily_hanja_friday",true)
        val saturday = PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getBoolean("pref_daily_hanja_saturday",false)

        // Days are appended Sunday first, with commas only between entries; all seven collapse to
        // 매일, and none selected leaves an empty string in the message.
        daysOfWeek = ""
        if (sunday) {
            daysOfWeek += "일"
        }
        if (monday) {
            if (daysOfWeek.isNotEmpty()) {
                daysOfWeek += ","
            }
            daysOfWeek += "월"
        }
        if (tuesday) {
            if (daysOfWeek.isNotEmpty()) {
                daysOfWeek += ","
            }
            daysOfWeek += "화"
        }
        if (wednesday) {
            if (daysOfWeek.isNotEmpty()) {
                daysOfWeek += ","
            }
            daysOfWeek += "수"
        }
        if (thursday) {
            if (daysOfWeek.isNotEmpty()) {
                daysOfWeek += ","
            }
            daysOfWeek += "목"
        }
        if (friday) {
            if (daysOfWeek.isNotEmpty()) {
                daysOfWeek += ","
            }
            daysOfWeek += "금"
        }
        if (saturday) {
            if (daysOfWeek.isNotEmpty()) {
                daysOfWeek += ","
            }
            daysOfWeek += "토"
        }
        if (daysOfWeek == "일,월,화,수,목,금,토") {
            daysOfWeek = "매일"
        }
        val hourOfDay =PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getInt("pref_daily_hanja_hour",8)
        val minute =PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getInt("pref_daily_hanja_minute",30)
        val time: String
        // Converts to a 12-hour clock: hour 0 becomes 오전 12, 12 becomes 오후 12, and 15 becomes 오후
        // 3.
        if (hourOfDay >= 12) {
            time = "오후"
            hour = hourOfDay - 12
        } else {
            time = "오전"
            hour = hourOfDay
        }
        if (hour == 0) {
            hour = 12
        }
        val hourStr = String.format(
            "%d", hour
        )
        // Only minutes are zero-padded, so 5 becomes "05", while the hour keeps its natural width.
        val minuteStr = String.format("%02d", minute)
        return String.format(
            notificationFormat, min, max, daysOfWeek, time, hourStr, minuteStr
        )
    }

}
