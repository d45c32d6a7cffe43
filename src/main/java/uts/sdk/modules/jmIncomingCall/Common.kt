/*
 * Shared preference keys, defaults and digit normalization, used by both configure and the
 * receiver so that stored targets and ringing numbers compare the same way.
 */
package uts.sdk.modules.jmIncomingCall

internal const val LOG_TAG = "JMIncomingCall"
internal const val PREFS_NAME = "jm_incoming_call"
internal const val KEY_ENABLED = "enabled"
internal const val KEY_TARGET_NUMBER = "target_number"
internal const val KEY_SETTINGS_SCHEME = "settings_scheme"
internal const val DEFAULT_SETTINGS_SCHEME = "exampleserviceapp://pages/ability/notificationSetting"
internal const val DEFAULT_TARGET_NUMBERS = "02100000000"

/**
 * Null becomes empty and every non-digit is dropped; past 11 digits only the last 11 remain, so a
 * 13-digit input loses its first two digits.
 */
internal fun normalizeNumber(value: String?): String {
	return (value ?: "")
		.filter { it.isDigit() }
		.let { number ->
			if (number.length > 11) number.takeLast(11) else number
		}
}

/**
 * Splits on comma, semicolon or bar, drops entries with no digits and removes duplicates while
 * keeping first-seen order.
 */
internal fun normalizeNumbers(value: String?): List<String> {
	return (value ?: "")
		.split(',', ';', '|')
		.map { normalizeNumber(it) }
		.filter { it.isNotEmpty() }
		.distinct()
}
