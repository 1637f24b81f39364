/*
 * Shows the daily hanja screen: a switch that turns the daily push on or off, a settings dialog
 * for grade range, time and weekdays, and a list of today's characters. When the grade list
 * arrives from the view model, its observer wires up the dialog and shows a summary line. It then
 * either reuses the list cached in preferences under today's date or asks the view model to fetch
 * a new one. The dailyData observer stamps each list it receives with today's date, caches it and
 * binds it to the RecyclerView. Preferences are the shared state: the switch and dialog write
 * them, and the summary and push registration calls follow what was written.
 */
package com.ixrotix.hanja.ui.daily

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.innovattic.rangeseekbar.RangeSeekBar
import com.ixrotix.base.util.PPreferences
import com.ixrotix.base.view.PBaseFragment
import com.ixrotix.hanja.HanjaApplication
import com.ixrotix.hanja.R
import com.ixrotix.hanja.databinding.DialogDailyHanjaSettingsBinding
import com.ixrotix.hanja.databinding.FragmentDailyBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

/**
 * Holds no view state of its own beyond the view model; every setting is read from and written to
 * PPreferences, so values survive leaving the screen.
 */
class DailyFragment : PBaseFragment<FragmentDailyBinding>() {
    private lateinit var viewModel: DailyViewModel

    /**
     * Carries no cached views; onBindViewHolder looks each TextView up with findViewById on every
     * bind.
     */
    class DailyHanjaListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        /**
         * Scoped to this fragment, so the same view model instance, and its live data, is returned
         * across configuration changes.
         */
        viewModel = ViewModelProvider(this).get(DailyViewModel::class.java)
        binding = FragmentDailyBinding.inflate(inflater, container, false)
        setHasOptionsMenu(true)

        binding.toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        /**
         * Defaults to off, so the schedule summary stays disabled until the user turns the switch
         * on.
         */
        val dailyHanjaEnabled = PPreferences.getBoolean(requireContext(), "pref_daily_hanja_enabled", false)
        binding.switchDailyHanja.isChecked = dailyHanjaEnabled
        binding.textDailyHanjaDetail.isEnabled = dailyHanjaEnabled

        binding.switchDailyHanja.setOnCheckedChangeListener { buttonView, isChecked ->
            PPreferences.putBoolean(requireContext(), "pref_daily_hanja_enabled", isChecked)
            binding.textDailyHanjaDetail.isEnabled = isChecked
            // Reads back the flag that was just written, so registering or cancelling the push
            // always follows the stored value rather than the event argument.
            if (PPreferences.getBoolean(requireContext(), "pref_daily_hanja_enabled", false)) {
                HanjaApplication.registDailyHanjaPush(requireContext())
            } else {
                HanjaApplication.cancelDailyHanjaPush(requireContext())
            }
        }

        /**
         * This dashed format is only for the label; the cache date key uses the compact yyyyMMdd
         * format, and the two must not be swapped.
         */
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        binding.textDate.text = "오늘의 한자 (${dateFormat.format(Calendar.getInstance().time)})"

        viewModel.requestGradeList()
        /**
         * Each emission of the grade array replaces the click listener below, so the dialog always
         * indexes into the newest array.
         */
        viewModel.gradeData.observe(viewLifecycleOwner) { array ->
            binding.textDailyHanjaDetail.setOnClickListener {
                // Stored values are indices into the grade array, not grade codes; with the
                // defaults 0 and 4 the array needs at least five entries, or getJSONObject throws
                // JSONException.
                val startPosition = PPreferences.getInt(requireContext(), "pref_daily_hanja_grade_start", 0)
                val endPosition = PPreferences.getInt(requireContext(), "pref_daily_hanja_grade_end", 4)
                val startGrade = array.getJSONObject(startPosition)
                val endGrade = array.getJSONObject(endPosition)

                DialogDailyHanjaSettingsBinding.inflate(LayoutInflater.from(context)).let { dialogBinding ->
                    dialogBinding.seekBar.max = array.length() - 1
                    val scheduleHour = PPreferences.getInt(requireContext(), "pref_daily_hanja_hour", 8)
                    val scheduleMinute = PPreferences.getInt(requireContext(), "pref_daily_hanja_minute", 30)

                    val scheduleSunday = PPreferences.getBoolean(requireContext(), "pref_daily_hanja_sunday", false)
                    val scheduleMonday = PPreferences.getBoolean(requireContext(), "pref_daily_hanja_monday", true)
                    val scheduleTuesday = PPreferences.getBoolean(requireContext(), "pref_daily_hanja_tuesday", true)
                    val scheduleWednesday = PPreferences.getBoolean(requireContext(), "pref_daily_hanja_wednesday", true)
                    val scheduleThursday = PPreferences.getBoolean(requireContext(), "pref_daily_hanja_thursday", true)
                    val scheduleFriday = PPreferences.getBoolean(requireContext(), "pref_daily_hanja_friday", true)
                    val scheduleSaturday = PPreferences.getBoolean(requireContext(), "pref_daily_hanja_saturday", false)

                    dialogBinding.checkSunday.isChecked = scheduleSunday
                    dialogBinding.checkMonday.isChecked = scheduleMonday
                    dialogBinding.checkTuesday.isChecked = scheduleTuesday
                    dialogBinding.checkWednesday.isChecked = scheduleWednesday
                    dialogBinding.checkThursday.isChecked = scheduleThursday
                    dialogBinding.checkFriday.isChecked = scheduleFriday
                    dialogBinding.checkSaturday.isChecked = scheduleSaturday

                    dialogBinding.seekBar.minThumbValue = startPosition
                    dialogBinding.seekBar.maxThumbValue = endPosition
                    // Shows the saved time, 8:30 by default, matching the defaults used by
                    // textDailyHanjaDetail.
                    dialogBinding.timePicker.currentHour = scheduleHour
                    dialogBinding.timePicker.currentMinute = scheduleMinute
                    dialogBinding.seekBar.setSeekBarChangeListener(object :
                        RangeSeekBar.SeekBarChangeListener {
                        override fun onStartedSeeking() {
                        }

                        override fun onStoppedSeeking() {
                        }

                        // Only updates the labels while dragging; nothing is saved until the
                        // positive button is pressed.
                        override fun onValueChanged(minThumbValue: Int, maxThumbValue: Int) {
                            dialogBinding.textGradeStart.text = array.getJSONObject(minThumbValue).getString("grade_name")
                            dialogBinding.textGradeEnd.text = array.getJSONObject(maxThumbValue).getString("grade_name")
                        }
                    })
                    dialogBinding.textGradeStart.text = startGrade.getString("grade_name")
                    dialogBinding.textGradeEnd.text = endGrade.getString("grade_name")
                    // Shared by both buttons; only the positive button saves the settings
                    val listener = DialogInterface.OnClickListener { dialog, which ->
                        when (which) {
                            // The negative button matches no branch, so the dialog just closes and
                            // every change made in it is discarded.
                            DialogInterface.BUTTON_POSITIVE -> {
                                // Saves the thumb positions as indices, which are read back by
                                // this dialog and by the summary code the next time the grades
                                // load.
                                PPreferences.putInt(requireContext(), "pref_daily_hanja_grade_start", dialogBinding.seekBar.minThumbValue)
                                PPreferences.putInt(requireContext(), "pref_daily_hanja_grade_end", dialogBinding.seekBar.maxThumbValue)
                                PPreferences.putInt(requireContext(), "pref_daily_hanja_hour", dialogBinding.timePicker.currentHour)
                                PPreferences.putInt(requireContext(), "pref_daily_hanja_minute", dialogBinding.timePicker.currentMinute)

                                PPreferences.putBoolean(requireContext(), "pref_daily_hanja_sunday", dialogBinding.checkSunday.isChecked)
                                PPreferences.putBoolean(requireContext(), "pref_daily_hanja_monday", dialogBinding.checkMonday.isChecked)
                                PPreferences.putBoolean(requireContext(), "pref_daily_hanja_tuesday", dialogBinding.checkTuesday.isChecked)
                                PPreferences.putBoolean(requireContext(), "pref_daily_hanja_wednesday", dialogBinding.checkWednesday.isChecked)
                                PPreferences.putBoolean(requireContext(), "pref_daily_hanja_thursday", dialogBinding.checkThursday.isChecked)
                                PPreferences.putBoolean(requireContext(), "pref_daily_hanja_friday", dialogBinding.checkFriday.isChecked)
                                PPreferences.putBoolean(requireContext(), "pref_daily_hanja_saturday", dialogBinding.checkSaturday.isChecked)

                                // Registers again after saving when enabled, so a changed time or
                                // weekday set is applied right away; when disabled, cancelling is
                                // repeated.
                                if (PPreferences.getBoolean(requireContext(), "pref_daily_hanja_enabled", false)) {
                                    HanjaApplication.registDailyHanjaPush(requireContext())
                                } else {
                                    HanjaApplication.cancelDailyHanjaPush(requireContext())
                                }
                                // textDailyHanjaDetail reads the weekdays and time from
                                // preferences, so it must run after the writes above to show the
                                // new values. Saving a new grade range does not refetch today's
                                // list; the cached one stays until the date key changes.
                                binding.textDailyHanjaDetail.text = textDailyHanjaDetail(
                                    array.getJSONObject(dialogBinding.seekBar.minThumbValue).getString("grade_name"),
                                    array.getJSONObject(dialogBinding.seekBar.maxThumbValue).getString("grade_name")
                                )
                            }
                        }
                    }
                    AlertDialog.Builder(requireContext()).apply {
                        setTitle("오늘의 한자 설정")
                        setView(dialogBinding.root)
                        setPositiveButton("설정", listener)
                        setNegativeButton("취소", listener)
                    }.show()
                }
            }
            // Same keys and defaults as the dialog, so the summary and the dialog start from the
            // same range.
            val startPosition = PPreferences.getInt(requireContext(), "pref_daily_hanja_grade_start", 0)
            val endPosition = PPreferences.getInt(requireContext(), "pref_daily_hanja_grade_end", 4)

            val startGrade = array.getJSONObject(startPosition)
            val endGrade = array.getJSONObject(endPosition)
            binding.textDailyHanjaDetail.text = textDailyHanjaDetail(
                startGrade.getString("grade_name"),
                endGrade.getString("grade_name")
            )

            // Reuse the list stored today, otherwise request a new one
            val storedDaily = PPreferences.getString(requireContext(), "pref_daily_hanja_stored")
            // The cache counts as fresh only when its date field equals this compact form of the
            // current date.
            val todayDate = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Calendar.getInstance().time)
            // The null and empty checks run first, so JSON parsing is only tried on a non-empty
            // string; a stored string without a date field throws JSONException.
            if (storedDaily == null || storedDaily.isEmpty() || JSONObject(storedDaily).getString("date") != todayDate) {
                val startGradeCode = startGrade.getString("grade")
                val endGradeCode = endGrade.getString("grade")
                // Sends the grade codes, not the indices, of the two ends of the range, and asks
                // for five characters.
                viewModel.requestDailyData(requireContext(), startGradeCode, endGradeCode, 5, true)
            } else {
                // Hands the cached array to the view model instead of fetching, so the fragment
                // does not request a second list on the same day.
                viewModel._dailyData.value = JSONObject(storedDaily).getJSONArray("list")
            }
        }

        /**
         * A null value marks a failed request and only shows a toast, leaving any earlier list and
         * cache in place.
         */
        viewModel.dailyData.observe(viewLifecycleOwner) {
            if (it != null) {
                val todayDate = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Calendar.getInstance().time)
                // Overwrites the cache with today's date on every non-null list, so the first list
                // received after midnight replaces the previous day's list.
                PPreferences.putString(
                    requireContext(),
                    "pref_daily_hanja_stored",
                    JSONObject().put("list", it).put("date", todayDate).toString()
                )
                // Builds a new adapter on each emission; it captures this array, so the list shows
                // exactly the array that was just cached.
                binding.list.adapter = object : RecyclerView.Adapter<DailyHanjaListViewHolder>() {
                    override fun onCreateViewHolder(
                        parent: ViewGroup
                        , viewType: Int
                    ): DailyHanjaListViewHolder {
                        return DailyHanjaListViewHolder(
                            LayoutInflater.from(
                                parent.context
                            ).inflate(R.layout.item_remember, parent, false)
                        )
                    }

                    override fun getItemCount(): Int {
                        // Item count comes straight from the JSON array, so an empty array shows
                        // an empty list without an error.
                        return it.length()
                    }

                    override fun onBindViewHolder(
                        holder: DailyHanjaListViewHolder
                        , position: Int
                    ) {
                        // Each item must have hanja, huneum, grade_name, busu and chonghoek keys,
                        // or getString throws JSONException during binding.
                        val item = it.getJSONObject(position)
                        holder.itemView.findViewById<TextView>(R.id.text_hanja).apply {
                            // A Korean text locale makes the view use Korean glyph forms for CJK
                            // characters that are shared across languages.
                            textLocale = Locale.KOREA
                            text = item.getString("hanja")
                        }
                        holder.itemView.findViewById<TextView>(R.id.text_huneum).text = item.getString("huneum")
                        // Produces two lines, for example the grade name, then "부수 : 木 / 총획 : 8획"
                        // when busu is 木 and chonghoek is 8.
                        holder.itemView.findViewById<TextView>(R.id.text_hanja_info).text = item.getString("grade_name") + "\n부수 : " + item.getString("busu") + " / 총획 : " + item.getString("chonghoek") + "획"
                        holder.itemView.setOnClickListener {
                            // The index is the tapped position in today's list, so the target
                            // screen can open at that character.
                            val bundle = bundleOf("type" to "daily", "index" to position)
                            activity?.findNavController(R.id.nav_host_fragment)?.navigate(R.id.navigation_hanja, bundle)
                        }
                    }
                }
            } else {
                Toast.makeText(context, "한자 정보를 가져오는데 실패하였습니다.", Toast.LENGTH_LONG).show()
            }
        }

        binding.fatHanja.setOnClickListener {
            val storedDaily = PPreferences.getString(requireContext(), "pref_daily_hanja_stored")
            val todayDate = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Calendar.getInstance().time)
            // Navigates only when a cache stamped with today's date exists; otherwise the tap does
            // nothing. Unlike a list item, it sends no index.
            if (storedDaily != null && storedDaily.isNotEmpty() && JSONObject(storedDaily).getString("date") == todayDate) {
                val bundle = bundleOf("type" to "daily")
                activity?.findNavController(R.id.nav_host_fragment)?.navigate(R.id.navigation_hanja, bundle)
            }
        }

        return binding.root
    }

    /**
     * Builds the summary line from stored preferences; its defaults must match those in the dialog
     * so the summary agrees with what the dialog shows before the first save.
     */
    fun textDailyHanjaDetail(startGradeName: String, endGradeName: String): String {
        val daySchedule = StringBuilder()
        if (PPreferences.getBoolean(requireContext(), "pref_daily_hanja_sunday", false)) {
            // Puts a comma before every day except the first, so Monday and Friday alone give
            // "월,금".
            if (daySchedule.isNotEmpty()) daySchedule.append(",")
            daySchedule.append("일")
        }
        if (PPreferences.getBoolean(requireContext(), "pref_daily_hanja_monday", true)) {
            if (daySchedule.isNotEmpty()) daySchedule.append(",")
            daySchedule.append("월")
        }
        if (PPreferences.getBoolean(requireContext(), "pref_daily_hanja_tuesday", true)) {
            if (daySchedule.isNotEmpty()) daySchedule.append(",")
            daySchedule.append("화")
        }
        if (PPreferences.getBoolean(requireContext(), "pref_daily_hanja_wednesday", true)) {
            if (daySchedule.isNotEmpty()) daySchedule.append(",")
            daySchedule.append("수")
        }
        if (PPreferences.getBoolean(requireContext(), "pref_daily_hanja_thursday", true)) {
            if (daySchedule.isNotEmpty()) daySchedule.append(",")
            daySchedule.append("목")
        }
        if (PPreferences.getBoolean(requireContext(), "pref_daily_hanja_friday", true)) {
            if (daySchedule.isNotEmpty()) daySchedule.append(",")
            daySchedule.append("금")
        }
        if (PPreferences.getBoolean(requireContext(), "pref_daily_hanja_saturday", false)) {
            if (daySchedule.isNotEmpty()) daySchedule.append(",")
            daySchedule.append("토")
        }
        var dayScheduleText = daySchedule.toString()
        // Only an exact match on all seven days in this order becomes "매일"; any other set is shown
        // as the comma list.
        if (dayScheduleText == "일,월,화,수,목,금,토") {
            dayScheduleText = "매일"
        }

        var scheduleHour = PPreferences.getInt(requireContext(), "pref_daily_hanja_hour", 8)
        val scheduleMinute = PPreferences.getInt(requireContext(), "pref_daily_hanja_minute", 30)

        var m = "오전"
        // Converts to a 12-hour clock: 20 becomes 8 with 오후, 12 becomes 0 with 오후 and is then set
        // to 12.
        if (scheduleHour >= 12) {
            scheduleHour -= 12
            m = "오후"
        }
        // Also covers midnight, where hour 0 stays 오전 and is shown as 12.
        if (scheduleHour == 0) {
            scheduleHour = 12
        }
        val hourStr = String.format("%d", scheduleHour)
        // Pads the minute to two digits, so 5 becomes "05", while the hour is unpadded.
        val minuteStr = String.format("%02d", scheduleMinute)
        // With all defaults this gives "[start~end] 월,화,수,목,금 오전 8:30 알림".
        return "[$startGradeName~$endGradeName] $dayScheduleText $m $hourStr:$minuteStr 알림"
    }
}
