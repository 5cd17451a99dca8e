/*
 * Builds one preferences screen by appending the general preference resource and then the
 * development one, so development entries appear below the general ones.
 */
package com.nornevo.android.application.settings

import android.os.Bundle
import android.preference.PreferenceActivity
import com.nornevo.android.R

/**
 * Shows the settings screens whose defaults TransactionActivity applies.
 */
class SettingsActivity : PreferenceActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preferences)
        addPreferencesFromResource(R.xml.preferences_development)
    }
}
