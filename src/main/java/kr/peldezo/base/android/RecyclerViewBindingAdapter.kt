/*
 * Abstract base for adapters whose holders are ViewBindingHolder typed by binding T.
 */
package kr.peldezo.base.android

import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

abstract class RecyclerViewBindingAdapter<T : ViewBinding> : RecyclerView.Adapter<ViewBindingHolder<T>>()
