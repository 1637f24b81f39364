/*
 * Abstract base for RecyclerView adapters that use plain RecyclerView.ViewHolder instances.
 */
package kr.peldezo.base.android

import androidx.recyclerview.widget.RecyclerView

abstract class RecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>()
