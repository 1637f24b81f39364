/*
 * Shows this device's bookmarked hanja as a list where a tap opens the detail screen and a left
 * swipe deletes. On view creation it observes the view model's JSON array. Each non-empty value
 * rebuilds the adapter and the swipe helper; an empty or missing value shows the empty text
 * instead. A bookmark saved in preferences is first posted to the register endpoint, and the list
 * is requested only from that reply; with nothing saved, the list is requested at once. A swipe
 * sends a delete request and removes the row locally, which fires the observer again.
 */
package com.ixrotix.hanja.ui.bookmark

import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.ixrotix.base.util.PCommonUtil
import com.ixrotix.base.util.PPreferences
import com.ixrotix.base.view.PBaseFragment
import com.ixrotix.hanja.R
import com.ixrotix.hanja.databinding.FragmentBookmarkBinding
import com.ixrotix.hanja.databinding.ItemBookmarkBinding

import kr.peldezo.base.android.RecyclerViewBindingAdapter
import kr.peldezo.base.android.ViewBindingHolder
import kr.peldezo.base.android.rest.APIRequest

import org.json.JSONArray
import org.json.JSONObject

class BookmarkFragment: PBaseFragment<FragmentBookmarkBinding>() {
    private lateinit var viewModel : BookmarkViewModel
    /**
     * Kept across observer runs so the helper built for the previous data can be detached before a
     * new one is attached.
     */
    private var itemTouchHelper : ItemTouchHelper? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Scoped to this fragment, so the view model and its last list are reused when the view is
        // recreated.
        viewModel = ViewModelProvider(this).get(BookmarkViewModel::class.java)
        binding = FragmentBookmarkBinding.inflate(inflater, container, false)
        // Makes getInstance return this fragment while its view exists; onDestroyView clears it
        // again.
        fragment = this
        binding.toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        viewModel.bookmarkData.observe(viewLifecycleOwner) {
            // A null array and an empty one both count as length 0. A list reply with no "list"
            // key therefore shows the empty text.
            if ((it?.length() ?: 0) > 0) {
                binding.list.visibility = View.VISIBLE
                binding.textEmpty.visibility = View.GONE

                // A fresh adapter is set on every non-empty value, including the one written after
                // a swipe, so all rows are rebound.
                binding.list.adapter = object : RecyclerViewBindingAdapter<ItemBookmarkBinding>() {
                    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewBindingHolder<ItemBookmarkBinding> {
                        val binding = ItemBookmarkBinding.inflate(inflater, parent, false)
                        return ViewBindingHolder(binding)
                    }
                    // The count is read from the current LiveData value rather than a captured
                    // array, so it follows removals.
                    override fun getItemCount(): Int = viewModel.bookmarkData.value?.length() ?: 0
                    override fun onBindViewHolder(holder: ViewBindingHolder<ItemBookmarkBinding>, position: Int) {
                        val item = viewModel.bookmarkData.value?.getJSONObject(position)

                        holder.itemView.findViewById<TextView>(R.id.text_hanja).text = item?.optString("hanja") ?: ""
                        holder.itemView.findViewById<TextView>(R.id.text_huneum).text = item?.optString("huneum") ?: ""
                        holder.itemView.findViewById<TextView>(R.id.text_hanja_info).text = item?.optString("grade_name") ?: ""
                        // Shows reg_dttm after a fixed label; a missing key yields an empty value
                        // after the label.
                        holder.itemView.findViewById<TextView>(R.id.text_bookmark_info).text = "등록일자 : ${item?.optString("reg_dttm") ?: ""}"
                        holder.itemView.findViewById<FrameLayout>(R.id.layout_foreground).setOnClickListener {
                            // The grade, grade_name and index keys are read with get calls, which
                            // throw if absent, so every bookmark must carry them. The whole item
                            // is passed along as a JSON string.
                            val arguments = bundleOf(
                                "grade" to item?.getString("grade"),
                                "grade_name" to item?.getString("grade_name"),
                                "index" to item?.getInt("index"),
                                "type" to "home",
                                "is_remembered" to false,
                                "bookmark_item" to item.toString()
                            )

                            activity?.findNavController(R.id.nav_host_fragment)?.navigate(R.id.navigation_hanja, arguments)
                        }
                    }

                }

                // No drag directions and only left swipes are enabled, so onMove never runs a
                // reorder. The helper of the previous list is detached first, so only one handles swipes.
                itemTouchHelper?.attachToRecyclerView(null)
                itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                        return false
                    }

                    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                        // This position indexes both the adapter and the array, because
                        // getItemCount reads the same array.
                        val position = viewHolder.adapterPosition

                        viewModel._bookmarkData.value?.also { array ->
                            val bookmarkNo = array.getJSONObject(position).getString("bookmark_no")
                            // The delete is sent without waiting; the row is removed locally
                            // whatever the server answers.
                            viewModel.requestBookmarkDelete(requireContext(), bookmarkNo)

                            // JSONArray.remove changes the array in place. Writing the same array
                            // back still notifies the observer. For example, swiping the only row
                            // leaves length 0, so the empty text appears.
                            array.remove(position)
                            viewModel._bookmarkData.value = array
                            Toast.makeText(requireContext(), "삭제 되었습니다.", Toast.LENGTH_SHORT).show()
                        }
                    }

                    // Only layout_foreground is reset and moved by dX, so the rest of the item
                    // view stays in place while swiping.
                    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) = getDefaultUIUtil().clearView(viewHolder.itemView.findViewById(R.id.layout_foreground))
                    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                        getDefaultUIUtil().onDraw(
                            c,
                            recyclerView,
                            viewHolder.itemView.findViewById(R.id.layout_foreground),
                            dX,
                            dY,
                            actionState,
                            isCurrentlyActive
                        )
                    }
                }).apply { attachToRecyclerView(binding.list) }
            } else {
                binding.list.visibility = View.GONE
                binding.textEmpty.visibility = View.VISIBLE
            }
        }

        // The preference holds a JSON object with at least index and hanja for a bookmark not yet
        // registered.
        PPreferences.getString(requireContext(), "pref_hanja_bookmark")?.also {
            JSONObject(it).apply {
                APIRequest().also {
                    // The uuid is sent without dashes, e.g. "ab-12" becomes "ab12", matching the
                    // view model's requests.
                    it.requestPost("https://hanja.example/hanja/api/v1/bookmark/regist", JSONObject().put("org", "1").put("index", getInt("index")).put("hanja", getString("hanja")).put("uuid", PCommonUtil.getDeviceUUID(requireContext()).replace("-", "")), null) { data ->
                        if (data.isSuccess) {
                            // The reply may come after the fragment has left, so the inflater's context is used.
                            PPreferences.putString(inflater.context, "pref_hanja_bookmark", null)
                        }

                        // The list is requested whether or not registration succeeded. On failure
                        // the preference is kept, so registration runs again the next time the
                        // view is created.
                        requestBookmarkList()
                    }
                }
            }
        } ?: run {
            requestBookmarkList()
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, getInstance returns null until a new view is created.
        fragment = null
    }

    fun requestBookmarkList() {
        try {
            // requireContext throws once the fragment is detached; the catch turns a late call
            // into a logged stack trace.
            viewModel.requestBookmarkList(requireContext())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Holds at most one fragment, the one whose view was created last and not yet destroyed.
         */
        var fragment : BookmarkFragment? = null
        fun getInstance() : BookmarkFragment? = fragment
    }
}
