/*
 * Checks that configuring stores the normalized number list and the scheme in the shared
 * preferences and enables or disables the receiver component. Turning the feature off must also
 * stop the popup service. Robolectric gives every test a fresh application, so each test starts
 * with empty preferences.
 */
package uts.sdk.modules.jmIncomingCall

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallControllerTest {
	private val app = RuntimeEnvironment.getApplication()
	private val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
	private val receiver = ComponentName(app, IncomingCallReceiver::class.java)

	@Test
	fun configureStoresTheSettingsAndEnablesTheReceiver() {
		// This holds only because the preferences are empty at the start of each test.
		assertFalse(isIncomingCallEnabledByJs())
		assertTrue(configureIncomingCallByJs(true, "+86 138-0000-0000;13900000000", "host://settings"))

		assertTrue(isIncomingCallEnabledByJs())
		// The numbers are stored normalized, comma-joined, in input order.
		assertEquals("13800000000,13900000000", prefs.getString(KEY_TARGET_NUMBER, null))
		assertEquals("host://settings", prefs.getString(KEY_SETTINGS_SCHEME, null))
		assertEquals(
			PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
			app.packageManager.getComponentEnabledSetting(receiver)
		)
	}

	@Test
	fun digitFreeNumbersAndBlankSchemeStoreTheDefaults() {
		// "none" has no digits, so the list is empty and the default numbers are stored. The blank
		// scheme likewise falls back to the default.
		configureIncomingCall(true, "none", " ")

		assertEquals(DEFAULT_TARGET_NUMBERS, prefs.getString(KEY_TARGET_NUMBER, null))
		assertEquals(DEFAULT_SETTINGS_SCHEME, prefs.getString(KEY_SETTINGS_SCHEME, null))
	}

	@Test
	fun turningOffDisablesTheReceiverAndStopsThePopup() {
		configureIncomingCall(true, "13800000000", "")
		// Turning the feature off also reports true.
		assertTrue(configureIncomingCall(false, "13800000000", ""))

		assertFalse(isIncomingCallEnabled())
		assertEquals(
			PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
			app.packageManager.getComponentEnabledSetting(receiver)
		)
		// The shadow records the stopService request for the popup service, which is issued as
		// part of switching off.
		assertEquals(
			IncomingCallPopupService::class.java.name,
			shadowOf(app).nextStoppedService.component?.className
		)
	}
}
