/*
 * Handles phone-state broadcasts. It starts the popup service with ACTION_SHOW only when the
 * stored flag is on, the phone is ringing, and the normalized incoming number exactly matches one
 * of the normalized stored targets. Any other case returns without side effects.
 */
package uts.sdk.modules.jmIncomingCall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log

class IncomingCallReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) {
			return
		}
		val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
		// The flag is checked here too, so broadcasts that still arrive while disabled are
		// ignored.
		if (!prefs.getBoolean(KEY_ENABLED, false)) {
			return
		}
		val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
		if (state != TelephonyManager.EXTRA_STATE_RINGING) {
			return
		}
		// A missing number normalizes to empty; punctuation and spaces are stripped before the
		// match.
		val incomingNumber = normalizeNumber(intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER))
		val targetNumbers = normalizeNumbers(prefs.getString(KEY_TARGET_NUMBER, DEFAULT_TARGET_NUMBERS))
		Log.i(LOG_TAG, "ringing incoming=${incomingNumber} targets=${targetNumbers}")
		// The empty check keeps a call without a number from matching anything.
		if (incomingNumber.isEmpty() || !targetNumbers.contains(incomingNumber)) {
			return
		}

		val serviceIntent = Intent(context, IncomingCallPopupService::class.java)
			.setAction(IncomingCallPopupService.ACTION_SHOW)
			.putExtra(IncomingCallPopupService.EXTRA_PHONE_NUMBER, incomingNumber)
		try {
			// O+ requires startForegroundService here; the service fulfils it by calling
			// startForeground in onCreate.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(serviceIntent)
			} else {
				context.startService(serviceIntent)
			}
		} catch (err: Exception) {
			// A refused start is only logged, and the broadcast ends without a popup.
			Log.e(LOG_TAG, "start popup service failed", err)
		}
	}
}
