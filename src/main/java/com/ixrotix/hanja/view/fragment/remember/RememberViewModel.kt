package com.ixrotix.hanja.view.fragment.remember

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import org.json.JSONArray

/**
 * The remember list with its conditions (sort position and grade code, "" for all grades) and
 * the grade list whose names the title shows.
 */
class RememberViewModel : ViewModel() {
    /** Login state kept from an earlier session; cleared when signed out. */
    val loginState = MutableLiveData<Boolean?>()
    var selectedSort = ""
    var grade = ""
    var gradeList = JSONArray()
    val rememberList = MutableLiveData<JSONArray?>()
}
