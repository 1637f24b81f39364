/*
 * Base RecyclerView adapter that creates every holder from one optional layout resource and
 * ignores viewType; subclasses supply the count and binding.
 */
package com.ixrotix.base.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

abstract class PBaseRecyclerViewAdapter() : RecyclerView.Adapter<PBaseViewHolder>() {
    private var resource: Int? = null

    constructor(resource: Int) : this() {
        this.resource = resource
    }

    /**
     * attachToRoot false leaves adding the view to RecyclerView; without a resource each holder
     * wraps an empty View.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PBaseViewHolder {
        return if (resource != null) {
            PBaseViewHolder(LayoutInflater.from(parent.context).inflate(resource!!, parent, false))
        } else {
            PBaseViewHolder(View(parent.context))
        }
    }
}
