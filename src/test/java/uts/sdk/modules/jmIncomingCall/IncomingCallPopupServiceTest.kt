/*
 * Drives one popup service instance per test through its Robolectric controller. Every command
 * re-delivers an intent carrying an action and a number to onStartCommand. Cards are read live
 * from the window manager shadow. Buttons are found and clicked by their visible text, so changing
 * a label breaks these tests.
 */
package uts.sdk.modules.jmIncomingCall

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class IncomingCallPopupServiceTest {
	private val app = RuntimeEnvironment.getApplication()
	/**
	 * create() runs onCreate once, and every later command goes to this same instance.
	 */
	private val controller = Robolectric.buildService(IncomingCallPopupService::class.java).create()
	private val service = controller.get()
	/**
	 * This is a getter, so each read reflects views added or removed by the commands before it.
	 */
	private val cards
		get() = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views

	private fun command(action: String) {
		controller.withIntent(
			Intent(app, IncomingCallPopupService::class.java)
				.setAction(action)
				.putExtra(IncomingCallPopupService.EXTRA_PHONE_NUMBER, "13800000000")
		).startCommand(0, 1)
	}

	private fun showCard() {
		ShadowSettings.setCanDrawOverlays(true)
		command(IncomingCallPopupService.ACTION_SHOW)
	}

	private fun click(text: String) {
		val views = ArrayList<View>()
		// Matching is by displayed text. single() fails if the label is missing or appears on more
		// than one view.
		cards.single().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT)
		views.single().performClick()
	}

	private fun assertClosed() {
		assertTrue(cards.isEmpty())
		// A closed card must both leave the window manager and stop the service. Either one alone
		// fails this check.
		assertTrue(shadowOf(service).isStoppedBySelf)
	}

	@Test
	fun ringShowsOneCardOverOtherApps() {
		// onCreate alone must already have put the service in the foreground, before any command
		// arrives.
		assertNotNull(shadowOf(service).lastForegroundNotification)
		showCard()
		// A second show must not add a second card, otherwise single() below throws.
		showCard()

		val params = cards.single().layoutParams as WindowManager.LayoutParams
		assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type)
	}

	@Test
	fun withoutOverlayPermissionTheNotificationPointsIntoTheApp() {
		ShadowSettings.setCanDrawOverlays(false)
		command(IncomingCallPopupService.ACTION_SHOW)

		assertTrue(cards.isEmpty())
		val notification = shadowOf(service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
			.getNotification(19065)
		assertEquals("示例公司来电通知，点击进入App查看待处理事项", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
	}

	@Test
	fun buttonOpensTheLauncherActivity() {
		// The button resolves this package's MAIN/LAUNCHER activity, so the test registers one.
		// Without it there is nothing to start.
		val launcher = ComponentName(app, "host.MainActivity")
		shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
		shadowOf(app.packageManager).addIntentFilterForActivity(
			launcher,
			IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
		)
		showCard()
		click("进入示例公司App")

		assertEquals(launcher, shadowOf(app).nextStartedActivity.component)
		assertClosed()
	}

	@Test
	fun settingsLineOpensTheStoredSchemeInThisPackage() {
		// The scheme is stored first, because the settings line reads it from the preferences.
		configureIncomingCallByJs(true, "13800000000", "host://pages/settings")
		showCard()
		click("设置电话短信通知")

		val started = shadowOf(app).nextStartedActivity
		assertEquals(Intent.ACTION_VIEW, started.action)
		assertEquals(Uri.parse("host://pages/settings"), started.data)
		// The view intent is limited to this package, so another app that handles the scheme is
		// not chosen.
		assertEquals(app.packageName, started.`package`)
		assertClosed()
	}

	@Test
	fun closeAndHideRemoveTheCard() {
		showCard()
		click("×")
		assertClosed()

		showCard()
		assertFalse(cards.isEmpty())
		// HIDE must close the card just as the × button does.
		command(IncomingCallPopupService.ACTION_HIDE)
		assertClosed()
	}
}
