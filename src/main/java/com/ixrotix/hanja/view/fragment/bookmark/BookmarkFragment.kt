/*
 * Shows the device's bookmarked hanja in a swipeable list backed by
 * BookmarkViewModel.bookmarkData. onCreateView observes that LiveData and builds the adapter and
 * swipe handler on the first value. It then either posts a stored bookmark from preferences or
 * asks the view model to load the list. BookmarkAdapter reads rows from the LiveData value at bind
 * time. SwipeToDeleteCallback posts a delete, removes the row from that same array and reassigns
 * it so the observer refreshes the list.
 */
package com.ixrotix.hanja.view.fragment.bookmark

import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.ixrotix.hanja.R
import com.ixrotix.hanja.api.ApiClient
import com.ixrotix.hanja.databinding.FragmentBookmarkBinding
import com.ixrotix.hanja.databinding.ItemBookmarkBinding
import com.ixrotix.base.util.PCommonUtil
import com.ixrotix.base.view.PBaseFragment
import com.ixrotix.hanja.ui.bookmark.BookmarkViewModel
import com.ixrotix.hanja.view.fragment.BackClickListener
import kr.peldezo.base.android.RecyclerViewBindingAdapter
import kr.peldezo.base.android.ViewBindingHolder
import org.json.JSONObject

class BookmarkFragment : PBaseFragment<FragmentBookmarkBinding>() {
    /**
     * Assigned at the top of onCreateView. The adapter and swipe callback reach it through the
     * fragment, so they must not run before then.
     */
    lateinit var viewModel: BookmarkViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Create ViewModel.
        viewModel = ViewModelProvider(this).get(BookmarkViewModel::class.java)
        binding = FragmentBookmarkBinding.inflate(inflater, container, false)
        // Set here and cleared in onDestroyView, so it refers to this fragment only while its view
        // exists.
        instance = this

        // Add event.
        binding.toolbar.setNavigationOnClickListener(BackClickListener(1, this))
        // Runs on each new value while the view lifecycle is active. The adapter and
        // ItemTouchHelper are created only on the first value, so the touch helper is attached
        // once, and later values just rebind every row. The empty label shows for a null array or
        // a zero-length array.
        viewModel.bookmarkData.observe(this.viewLifecycleOwner) { array ->
            binding.textEmpty.visibility = if (array == null || array.length() == 0) View.VISIBLE else View.GONE
            val adapter = binding.list.adapter
            if (adapter == null) {
                binding.list.adapter = BookmarkAdapter(inflater, this)
                ItemTouchHelper(SwipeToDeleteCallback(this)).attachToRecyclerView(binding.list)
            } else {
                adapter.notifyDataSetChanged()
            }
        }

        // Register the saved bookmark, otherwise load bookmarks.
        val hanjaStr = PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getString("pref_hanja_bookmark", null)
        // A stored bookmark JSON sends a registration request with its index, its hanja and the
        // device UUID with hyphens removed, and GradeListCallback receives the reply. Malformed
        // JSON, or a missing index or hanja key, throws here. With no stored value, the list is
        // loaded directly.
        if (hanjaStr != null) {
            val hanja = JSONObject(hanjaStr)
            val apiClient = ApiClient(requireContext())
            apiClient.post(
                "https://api.example/hanja/api/v1/bookmark/regist",
                JSONObject()
                    .put("org", "1")
                    .put("index", hanja.getInt("index"))
                    .put("hanja", hanja.getString("hanja"))
                    .put("uuid", PCommonUtil.getDeviceUUID(requireContext()).replace("-", "")),
                GradeListCallback(this, 0)
            )
        } else {
            this.reloadBookmarks()
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // 인스턴스 삭제.
        instance = null
    }

    /**
     * Any exception from the request is printed and swallowed, including the IllegalStateException
     * that requireContext throws when the fragment is detached. A failed load therefore leaves the
     * current list unchanged.
     */
    fun reloadBookmarks() {
        try {
            // Load bookmarks.
            this.viewModel.requestBookmarkList(requireContext())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Keeps no copy of the data. The count and the rows come from the view model's current array
     * on every call, so that array must change only alongside a notifyDataSetChanged, which the
     * observer supplies.
     */
    class BookmarkAdapter(private val inflater: LayoutInflater, private val fragment: BookmarkFragment) : RecyclerViewBindingAdapter<ItemBookmarkBinding>() {
        override fun getItemCount(): Int {
            return fragment.viewModel.bookmarkData.value?.length() ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewBindingHolder<ItemBookmarkBinding> {
            return ViewBindingHolder<ItemBookmarkBinding>(ItemBookmarkBinding.inflate(this.inflater, parent, false))
        }

        override fun onBindViewHolder(holder: ViewBindingHolder<ItemBookmarkBinding>, position: Int) {
            // item is null only when the LiveData holds no array. optString already returns an
            // empty string for missing keys, so the ?: fallbacks cover just that null case, and
            // the click listener below can receive a null item.
            val item = this.fragment.viewModel.bookmarkData.value?.getJSONObject(position)

            // Set hanja.
            holder.itemView.findViewById<TextView>(R.id.text_hanja).text = item?.optString("hanja") ?: ""

            // Set huneum.
            holder.itemView.findViewById<TextView>(R.id.text_huneum).text = item?.optString("huneum") ?: ""

            // Set info.
            holder.itemView.findViewById<TextView>(R.id.text_hanja_info).text = item?.optString("grade_name") ?: ""

            // Set registration date.
            holder.itemView.findViewById<TextView>(R.id.text_bookmark_info).text =
                "등록일자 : ${item?.optString("reg_dttm") ?: ""}"

            // Add bookmark event.
            holder.itemView.findViewById<FrameLayout>(R.id.layout_foreground)
                .setOnClickListener(BookmarkClick(item, this.fragment))
        }
    }

    /**
     * Zero drag flags and LEFT swipe flags mean rows can only be swiped left and never dragged,
     * which is why onMove returns false.
     */
    class SwipeToDeleteCallback(private val fragment: BookmarkFragment) :
        ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            val position = viewHolder.adapterPosition

            // Works on the same JSONArray instance the adapter reads. The delete is posted with
            // the view model as callback, and the row is then removed locally without waiting for
            // the reply. Assigning the same array back still notifies observers, because setValue
            // dispatches even for an unchanged reference, and that triggers notifyDataSetChanged.
            val array = this.fragment.viewModel._bookmarkData.value
            if (array != null) {
                // Delete bookmark.
                val bookmarkNo = array.getJSONObject(position).getString("bookmark_no")
                val context = this.fragment.requireContext()
                ApiClient(context).post(
                    "https://api.example/hanja/api/v1/bookmark/delete",
                    JSONObject()
                        .put("bookmark_no", bookmarkNo)
                        .put("org", "1")
                        .put("uuid", PCommonUtil.getDeviceUUID(context).replace("-", "")),
                    this.fragment.viewModel
                )
                array.remove(position)
                this.fragment.viewModel._bookmarkData.value = array

                // Show message.
                Toast.makeText(this.fragment.requireContext(), "삭제 되었습니다.", Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Moves only layout_foreground and skips super, so the item view itself stays put and
         * whatever lies behind the foreground shows as it slides. Elevation is raised once per
         * gesture, because the saved tag blocks recalculation until clearView removes it. For
         * example, if other rows sit at elevations 2 and 4, the foreground is set to 5 and its old
         * value is kept in the tag.
         */
        override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
            val view = viewHolder.itemView.findViewById<View>(R.id.layout_foreground)
            // Lift the foreground above the other items while it is being moved.
            if (isCurrentlyActive && view.getTag(R.id.item_touch_helper_previous_elevation) == null) {
                val originalElevation = ViewCompat.getElevation(view)
                var maxElevation = 0.0f
                for (index in 0 until recyclerView.childCount) {
                    val child = recyclerView.getChildAt(index)
                    if (child !== view) {
                        val elevation = ViewCompat.getElevation(child)
                        if (elevation > maxElevation) {
                            maxElevation = elevation
                        }
                    }
                }
                ViewCompat.setElevation(view, maxElevation + 1.0f)
                view.setTag(R.id.item_touch_helper_previous_elevation, originalElevation)
            }
            view.translationX = dX
            view.translationY = dY
        }

        /**
         * Clearing the tag lets the next gesture save a fresh elevation. Zeroing the translation
         * puts a recycled view back in place.
         */
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            val view = viewHolder.itemView.findViewById<View>(R.id.layout_foreground)
            // Restore the elevation saved in onChildDraw.
            val tag = view.getTag(R.id.item_touch_helper_previous_elevation)
            if (tag is Float) {
                ViewCompat.setElevation(view, tag)
            }
            view.setTag(R.id.item_touch_helper_previous_elevation, null)
            view.translationX = 0.0f
            view.translationY = 0.0f
        }
    }

    companion object {
        var instance: BookmarkFragment? = null
    }
}
