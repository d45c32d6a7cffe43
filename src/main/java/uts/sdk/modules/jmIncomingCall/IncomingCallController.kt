/*
 * Stores the on/off flag, the target numbers and the settings scheme, then sets the receiver
 * component's enabled state to match the flag. When the flag is off, it also stops any running
 * popup service. isEnabled reads the same flag back, defaulting to false when nothing has been
 * stored.
 */
package uts.sdk.modules.jmIncomingCall

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log

object IncomingCallController {
	@JvmStatic
	fun configure(
		context: Context,
		enabled: Boolean,
		targetNumber: String,
		settingsScheme: String
	): Boolean {
		val appContext = context.applicationContext
		appContext
			.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
			.edit()
			.putBoolean(KEY_ENABLED, enabled)
			.putString(KEY_TARGET_NUMBER, normalizeNumbers(targetNumber).ifEmpty {
				// An input with no usable digits falls back to the default list, so the stored
				// value is never empty; it is saved comma-joined.
				normalizeNumbers(DEFAULT_TARGET_NUMBERS)
			}.joinToString(","))
			.putString(KEY_SETTINGS_SCHEME, settingsScheme.ifBlank { DEFAULT_SETTINGS_SCHEME })
			.apply()
		val receiver = ComponentName(appContext, IncomingCallReceiver::class.java)
		// Disabling the component stops the receiver from being created for broadcasts; enabling
		// it turns it back on, and DONT_KILL_APP keeps the process alive across the change.
		appContext.packageManager.setComponentEnabledSetting(
			receiver,
			if (enabled) {
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED
			} else {
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED
			},
			PackageManager.DONT_KILL_APP
		)
		// The log shows the normalized input, which can be empty even when the default list was
		// stored.
		Log.i(LOG_TAG, "configure enabled=${enabled} targets=${normalizeNumbers(targetNumber)}")
		if (!enabled) {
			appContext.stopService(
				Intent(appContext, IncomingCallPopupService::class.java)
			)
		}
		// Returns true on every path; false comes only from the Index wrappers when there is no
		// context.
		return true
	}

	@JvmStatic
	fun isEnabled(context: Context): Boolean {
		return context.applicationContext
			.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
			.getBoolean(KEY_ENABLED, false)
	}
}
