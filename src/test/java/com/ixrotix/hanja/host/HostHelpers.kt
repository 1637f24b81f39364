package com.ixrotix.hanja.host

import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.ixrotix.hanja.R
import kr.peldezo.base.android.rest.HttpRequest
import org.json.JSONObject

/** The screen the nav host shows. */
fun Host.screen(activity: FragmentActivity): Fragment? =
    (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).childFragmentManager.primaryNavigationFragment

/** Calls the stub API directly (to set up or read the server's state) and returns its reply. */
fun Host.api(endpoint: String, params: JSONObject) =
    JSONObject(HttpRequest.requestSync("POST", "https://api.example/hanja/api/v1/$endpoint", params.toString(), null).responseBody!!)

/** The text of view textId in every row of the list's adapter, shown on screen or not. */
@Suppress("UNCHECKED_CAST")
fun Host.rowTexts(list: RecyclerView, textId: Int): List<String> {
    val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    return (0 until adapter.itemCount).map { i ->
        adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView.findViewById<TextView>(textId).text.toString()
    }
}
