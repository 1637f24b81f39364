/*
 * ListView-style adapter whose data may be a JSONArray, a List or an Array, chosen at runtime by
 * type checks in each accessor; any other type behaves as an empty list. Item ids are positions,
 * so they change when items move.
 */
package com.ixrotix.base.view

import android.content.Context
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class PBaseAdapter(val context: Context, open var list: Any) : BaseAdapter(), Filterable {
    override fun getCount(): Int {
        list.let { list ->
            when(list) {
                is JSONArray -> return list.length()
                is List<*> -> return list.size
                is Array<*> -> return list.size
            }
            return 0
        }
    }

    /**
     * Returns null for an unsupported list type; an out-of-range position throws from the
     * underlying collection.
     */
    override fun getItem(position: Int): Any? {
        list.let { list ->
            when(list) {
                is JSONArray -> return list.get(position)
                is List<*> -> return list.get(position)
                is Array<*> -> return list[position]
            }
            return null
        }
    }

    /**
     * Works only for a JSONArray and returns null otherwise; throws JSONException when the element
     * is not an object.
     */
    @Throws(JSONException::class)
    fun getJSONItem(position: Int): JSONObject? {
        list.let { list ->
            when(list) {
                is JSONArray -> return list.getJSONObject(position)
            }
            return null
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getFilter(): Filter {
        TODO("not implemented")
    }
}
