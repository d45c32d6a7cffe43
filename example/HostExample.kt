/*
 * Runs the plug-in end to end, in the order a device would: configure and query through the
 * JavaScript entry points, send a ringing broadcast, then start whatever service the receiver
 * asked for. The main looper has to be idled before the started-service queue is read, because the
 * broadcast is only delivered there. The service is then built from that recorded intent. The
 * result is the overlay card's texts if the window manager holds a view, and otherwise the text of
 * the single active notification.
 */
package uts.sdk.modules.jmIncomingCall

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Plays the host's part under Robolectric: the JavaScript's calls, Android's PHONE_STATE broadcast and
 * the start of the service that the receiver asks for. Input comes from system properties, as the
 * README shows; it prints what a person would see.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
	@Test
	fun run() {
		val app = RuntimeEnvironment.getApplication()
		// A missing "overlay" property gives null, which Kotlin's nullable toBoolean turns into
		// false, so by default the run has no overlay permission.
		ShadowSettings.setCanDrawOverlays(System.getProperty("overlay").toBoolean())
		// Unlike "overlay", this defaults to "true". Any value other than a case-insensitive
		// "true" turns the feature off.
		val enabled = System.getProperty("enabled", "true").toBoolean()
		println("configure: " + configureIncomingCallByJs(enabled, System.getProperty("numbers", ""), System.getProperty("scheme", "")))
		println("enabled: " + isIncomingCallEnabledByJs())

		app.sendBroadcast(
			Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, System.getProperty("incoming", ""))
		)
		// Without this idle the receiver has not run yet, and nextStartedService would be null
		// even for a listed number.
		shadowOf(Looper.getMainLooper()).idle()
		val started = shadowOf(app).nextStartedService
		// Null means the receiver started nothing, for example because the feature is off or the
		// number is not in the list.
		if (started == null) {
			println("no popup started")
			return
		}
		// This runs onCreate and then onStartCommand with startId 1 on the intent the receiver
		// built, so the service sees the same action and number extra.
		val service = Robolectric.buildService(IncomingCallPopupService::class.java, started)
			.create().startCommand(0, 1).get()
		// The shadow records every view added through the window manager. An empty list means no
		// card was shown.
		val card = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views
		if (card.isEmpty()) {
			val notifications = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
			// single() throws unless exactly one notification is active.
			println("notification: " + notifications.activeNotifications.single().notification.extras.getCharSequence(Notification.EXTRA_TEXT))
		} else {
			println("card: " + texts(card.single()).joinToString(" | "))
		}
	}

	/**
	 * Collects the text of every TextView depth-first, in child order. Buttons extend TextView, so
	 * their labels are included. Other leaf views add nothing.
	 */
	private fun texts(view: View): List<CharSequence> {
		return when (view) {
			is TextView -> listOf(view.text)
			is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
			else -> emptyList()
		}
	}
}
