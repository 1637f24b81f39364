/*
 * Plain ViewHolder that only wraps an item view for PBaseRecyclerViewAdapter.
 */
package com.ixrotix.base.view

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class PBaseViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
