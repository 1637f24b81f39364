/*
 * Holds the page's current view option as LiveData, which changeViewOption sets and observers
 * receive.
 */
package com.ixrotix.hanja.ui.hanja

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class HanjaPageViewModel : ViewModel() {

    private val _viewOption = MutableLiveData<Int>()
    val viewOption: LiveData<Int> = _viewOption

    fun changeViewOption(viewOption: Int) {
        _viewOption.value = viewOption
    }
}
