/*
 * Sends PHONE_STATE intents to the receiver after enabling two numbers. Only a ringing state, with
 * an incoming number that matches a listed one after normalization and the feature on, may start
 * the popup service with ACTION_SHOW.
 */
package uts.sdk.modules.jmIncomingCall

import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallReceiverTest {
	private val app = RuntimeEnvironment.getApplication()

	@Before
	fun configure() {
		// This runs before each test, on that test's fresh application.
		configureIncomingCallByJs(true, "13800000000;13900000000", "")
	}

	private fun phoneState(number: String?, state: String = TelephonyManager.EXTRA_STATE_RINGING): Intent {
		return Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
			.putExtra(TelephonyManager.EXTRA_STATE, state)
			.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number)
	}

	@Test
	fun ringingListedNumberStartsThePopup() {
		// "+86 139-0000-0000" normalizes to 13900000000, the second listed entry. The extra
		// carries that normalized form.
		app.sendBroadcast(phoneState("+86 139-0000-0000"))
		shadowOf(Looper.getMainLooper()).idle()

		val started = shadowOf(app).nextStartedService
		assertEquals(IncomingCallPopupService::class.java.name, started.component?.className)
		assertEquals(IncomingCallPopupService.ACTION_SHOW, started.action)
		assertEquals("13900000000", started.getStringExtra(IncomingCallPopupService.EXTRA_PHONE_NUMBER))
	}

	@Test
	fun startsNothingForAnyOtherCase() {
		// Calling onReceive directly skips broadcast matching, so a foreign action still reaches
		// it and no looper idle is needed.
		val receiver = IncomingCallReceiver()
		receiver.onReceive(app, phoneState("13800000000").setAction(Intent.ACTION_BOOT_COMPLETED))
		receiver.onReceive(app, phoneState("13800000000", TelephonyManager.EXTRA_STATE_OFFHOOK))
		receiver.onReceive(app, phoneState("13700000000"))
		// A null number normalizes to an empty string, which matches no entry.
		receiver.onReceive(app, phoneState(null))
		configureIncomingCallByJs(false, "13800000000", "")
		receiver.onReceive(app, phoneState("13800000000"))

		// None of the five calls may have queued a service start.
		assertNull(shadowOf(app).nextStartedService)
	}
}
