/*
 * Foreground service that shows a floating call-reminder card over other apps. ACTION_SHOW builds
 * the card and adds it through WindowManager. ACTION_HIDE, the close control or either action
 * button removes the card and stops the service. windowManager and overlayView track the one card
 * on screen, and removeOverlay clears them before each new show and on destroy. Without overlay
 * permission, the foreground notification is replaced with a tap-to-open notice instead.
 */
package uts.sdk.modules.jmIncomingCall

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

class IncomingCallPopupService : Service() {
	override fun onBind(intent: Intent?): IBinder? {
		return null
	}

	/**
	 * Both are null until the first show; overlayView returns to null after every removal or
	 * failed add.
	 */
	private var windowManager: WindowManager? = null
	private var overlayView: View? = null

	companion object {
		const val ACTION_SHOW = "jm.incoming.call.SHOW"
		const val ACTION_HIDE = "jm.incoming.call.HIDE"
		const val EXTRA_PHONE_NUMBER = "phone_number"
		/**
		 * Notifications from createNotification post to this channel on O and later, and reusing
		 * NOTIFICATION_ID lets the permission notice replace the foreground notification.
		 */
		private const val CHANNEL_ID = "jm_incoming_call_service"
		private const val NOTIFICATION_ID = 19065
	}

	override fun onCreate() {
		super.onCreate()
		// The channel must exist before startForeground posts to it, and the receiver's
		// startForegroundService on O+ requires this startForeground call soon after start.
		createNotificationChannel()
		startForeground(
			NOTIFICATION_ID,
			createNotification("正在处理示例公司来电")
		)
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		when (intent?.action) {
			ACTION_SHOW -> {
				// A missing extra falls back to the first default number; the number is only
				// logged, not shown on the card.
				showOverlay(intent.getStringExtra(EXTRA_PHONE_NUMBER) ?: normalizeNumbers(DEFAULT_TARGET_NUMBERS).first())
			}
			ACTION_HIDE -> {
				removeOverlay()
				stopSelf()
			}
		}
		// If the process is killed, the service is not recreated with a null intent.
		return START_NOT_STICKY
	}

	override fun onDestroy() {
		// Detaches a card that is still shown so no window outlives the service.
		removeOverlay()
		super.onDestroy()
	}

	private fun showOverlay(phoneNumber: String) {
		// On M+ without draw-over-apps permission, it swaps in the notice under the same ID and
		// returns, leaving the service running in the foreground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
			Log.w(LOG_TAG, "overlay permission missing")
			val notificationManager =
				getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
			notificationManager.notify(
				NOTIFICATION_ID,
				createNotification("示例公司来电通知，点击进入App查看待处理事项")
			)
			return
		}
		// Removes any earlier card first, so repeated SHOW commands leave a single card.
		removeOverlay()
		windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
		overlayView = createPopupView(phoneNumber)

		// Leaves 16dp on each side; a 1080px-wide screen at density 3 gives 1080 - 96 = 984px.
		val width = resources.displayMetrics.widthPixels - dp(32)
		val type =
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
			} else {
				WindowManager.LayoutParams.TYPE_PHONE
			}
		// Not focusable, so key input stays with the app underneath and touches outside the card
		// pass through, while taps on the card still reach its views.
		val params = WindowManager.LayoutParams(
			width,
			WindowManager.LayoutParams.WRAP_CONTENT,
			type,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
			PixelFormat.TRANSLUCENT
		)
		params.gravity = Gravity.CENTER

		try {
			windowManager?.addView(overlayView, params)
			Log.i(LOG_TAG, "popup shown for ${normalizeNumber(phoneNumber)}")
		} catch (err: Exception) {
			Log.e(LOG_TAG, "show popup failed", err)
			// Dropping the reference keeps removeOverlay from removing a view that was never
			// attached.
			overlayView = null
			Toast.makeText(this, "无法显示来电提醒，请检查悬浮窗权限", Toast.LENGTH_LONG).show()
		}
	}

	/**
	 * Builds the card in code: a rounded white frame holding a centered column of icon, title,
	 * subtitle, open button and settings link, with a close control pinned over the top-end
	 * corner.
	 */
	private fun createPopupView(phoneNumber: String): View {
		val root = FrameLayout(this)
		root.background = roundedBackground(Color.WHITE, 20f)
		root.elevation = dp(12).toFloat()

		val content = LinearLayout(this)
		content.orientation = LinearLayout.VERTICAL
		content.gravity = Gravity.CENTER_HORIZONTAL
		content.setPadding(dp(22), dp(22), dp(22), dp(18))
		root.addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

		val icon = TextView(this)
		icon.text = "☎"
		icon.textSize = 26f
		icon.gravity = Gravity.CENTER
		icon.setTextColor(Color.parseColor("#FF7200"))
		icon.background = roundedBackground(Color.parseColor("#FFF1E6"), 28f)
		content.addView(icon, LinearLayout.LayoutParams(dp(54), dp(54)))

		val title = TextView(this)
		title.text = "示例公司来电通知"
		title.textSize = 20f
		title.setTextColor(Color.parseColor("#17191C"))
		title.setTypeface(Typeface.DEFAULT_BOLD)
		title.gravity = Gravity.CENTER
		content.addView(title, marginParams(dp(8)))

		val subtitle = TextView(this)
		subtitle.text = "可拒接直接去app查看待处理事项"
		subtitle.textSize = 14f
		subtitle.setTextColor(Color.parseColor("#8A8F98"))
		subtitle.gravity = Gravity.CENTER
		content.addView(subtitle, marginParams(dp(4)))

		val button = Button(this)
		button.text = "进入示例公司App"
		button.textSize = 16f
		button.isAllCaps = false
		button.setTextColor(Color.WHITE)
		button.background = roundedBackground(Color.parseColor("#FF7200"), 24f)
		button.setOnClickListener {
			// A null scheme opens the app's launcher activity.
			openApp(null)
			closePopup()
		}
		val buttonParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48))
		buttonParams.topMargin = dp(16)
		content.addView(button, buttonParams)

		val settings = TextView(this)
		settings.text = "设置电话短信通知"
		settings.textSize = 13f
		settings.setTextColor(Color.parseColor("#70757D"))
		settings.gravity = Gravity.CENTER
		settings.setPadding(dp(10), dp(12), dp(10), dp(5))
		settings.setOnClickListener {
			// Reads the scheme at tap time, so the latest value saved by configure applies.
			val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
			openApp(prefs.getString(KEY_SETTINGS_SCHEME, DEFAULT_SETTINGS_SCHEME))
			closePopup()
		}
		content.addView(settings, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

		val close = TextView(this)
		close.text = "×"
		close.textSize = 26f
		close.setTextColor(Color.parseColor("#A3A7AD"))
		close.gravity = Gravity.CENTER
		close.setOnClickListener {
			closePopup()
		}
		val closeParams = FrameLayout.LayoutParams(dp(42), dp(42), Gravity.TOP or Gravity.END)
		closeParams.topMargin = dp(5)
		closeParams.marginEnd = dp(5)
		root.addView(close, closeParams)
		return root
	}

	private fun marginParams(topMargin: Int): LinearLayout.LayoutParams {
		val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		params.topMargin = topMargin
		return params
	}

	/**
	 * The radius is given in dp and truncated to Int before conversion, so 20.7 is treated as 20.
	 */
	private fun roundedBackground(color: Int, radiusDp: Float): GradientDrawable {
		val drawable = GradientDrawable()
		drawable.setColor(color)
		drawable.cornerRadius = dp(radiusDp.toInt()).toFloat()
		return drawable
	}

	/**
	 * Shared exit for every control; stopSelf leads to onDestroy, whose second removeOverlay finds
	 * nothing to remove.
	 */
	private fun closePopup() {
		removeOverlay()
		stopSelf()
	}

	private fun removeOverlay() {
		// Returns at once when no card is shown, so repeated calls do nothing.
		val view = overlayView ?: return
		try {
			windowManager?.removeView(view)
		} catch (_: Exception) {
			// Removal failures are ignored.
		}
		// Cleared even when removeView threw, so the next show does not reuse a stale view.
		overlayView = null
	}

	private fun openApp(scheme: String?) {
		val intent =
			if (scheme != null && scheme.isNotBlank()) {
				Intent(Intent.ACTION_VIEW, Uri.parse(scheme)).apply {
					setPackage(packageName)
				}
			} else {
				packageManager.getLaunchIntentForPackage(packageName)
			}
		// NEW_TASK is required to start an activity from a service context; CLEAR_TOP brings an
		// existing instance forward by clearing what sits above it.
		intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
		// With no launch intent, nothing is started.
		if (intent != null) {
			startActivity(intent)
		}
	}

	private fun createNotificationChannel() {
		// Notification channels exist only from O, so earlier versions skip this.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return
		}
		val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		// Low importance keeps the persistent notification silent.
		val channel = NotificationChannel(
			CHANNEL_ID,
			"示例公司来电提醒",
			NotificationManager.IMPORTANCE_LOW
		)
		channel.description = "用于在后台识别示例公司来电"
		manager.createNotificationChannel(channel)
	}

	private fun createNotification(text: String): Notification {
		val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
		// FLAG_IMMUTABLE is added on M+, and UPDATE_CURRENT refreshes the existing PendingIntent
		// for request code 0.
		val flags =
			PendingIntent.FLAG_UPDATE_CURRENT or
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					PendingIntent.FLAG_IMMUTABLE
				} else {
					0
				}
		if (launchIntent != null) {
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
		}
		// Without a launch intent, the notification has no tap action.
		val pending = launchIntent?.let { PendingIntent.getActivity(this, 0, it, flags) }
		val builder =
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Notification.Builder(this, CHANNEL_ID)
			} else {
				Notification.Builder(this)
			}
		// Marked ongoing, so it can't be swiped away while the service runs.
		return builder
			.setSmallIcon(applicationInfo.icon)
			.setContentTitle("示例公司")
			.setContentText(text)
			.setContentIntent(pending)
			.setOngoing(true)
			.build()
	}

	/**
	 * Rounds to the nearest pixel: 22dp at density 2.625 is 57.75 + 0.5 = 58.25, which becomes 58.
	 */
	private fun dp(value: Int): Int {
		val density = resources.displayMetrics.density
		return (value * density + 0.5f).toInt()
	}
}
