/*
 * Top-level entry points for the UTS layer: each fetches the app context, delegates to
 * IncomingCallController and returns false when no context exists. The ByJs variants forward their
 * arguments unchanged.
 */
package uts.sdk.modules.jmIncomingCall

import io.dcloud.uts.UTSAndroid

fun configureIncomingCall(enabled: Boolean, targetNumber: String, settingsScheme: String): Boolean {
	val context = UTSAndroid.getAppContext() ?: return false
	return IncomingCallController.configure(context, enabled, targetNumber, settingsScheme)
}

fun isIncomingCallEnabled(): Boolean {
	val context = UTSAndroid.getAppContext() ?: return false
	return IncomingCallController.isEnabled(context)
}

fun configureIncomingCallByJs(enabled: Boolean, targetNumber: String, settingsScheme: String): Boolean {
	return configureIncomingCall(enabled, targetNumber, settingsScheme)
}

fun isIncomingCallEnabledByJs(): Boolean {
	return isIncomingCallEnabled()
}
