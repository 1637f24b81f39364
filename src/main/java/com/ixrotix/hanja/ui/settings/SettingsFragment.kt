package com.ixrotix.hanja.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.navigation.fragment.findNavController
import com.ixrotix.base.util.PPreferences
import com.ixrotix.base.view.PBaseFragment
import com.ixrotix.hanja.R
import com.ixrotix.hanja.databinding.FragmentSettingsBinding

/**
 * Sets "pref_theme", the night mode MainActivity applies at start: -1 follows the system, 1 is
 * light, 2 is dark.
 */
class SettingsFragment : PBaseFragment<FragmentSettingsBinding>() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentSettingsBinding.inflate(inflater, container, false)
        binding.toolbar.setNavigationOnClickListener { findNavController().navigateUp() }

        // Checked before the listener is set, so showing the saved value changes nothing.
        binding.radioTheme.check(
            when (PPreferences.getInt(requireContext(), "pref_theme", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)) {
                AppCompatDelegate.MODE_NIGHT_NO -> R.id.radio_theme_light
                AppCompatDelegate.MODE_NIGHT_YES -> R.id.radio_theme_dark
                else -> R.id.radio_theme_system
            }
        )
        binding.radioTheme.setOnCheckedChangeListener { _, checkedId ->
            val mode = when (checkedId) {
                R.id.radio_theme_light -> AppCompatDelegate.MODE_NIGHT_NO
                R.id.radio_theme_dark -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
            PPreferences.putInt(requireContext(), "pref_theme", mode)
            AppCompatDelegate.setDefaultNightMode(mode)
        }
        return binding.root
    }
}
