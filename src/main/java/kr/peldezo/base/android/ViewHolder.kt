/*
 * Concrete RecyclerView holder that exposes the item view it wraps as a property.
 */
package kr.peldezo.base.android

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)
