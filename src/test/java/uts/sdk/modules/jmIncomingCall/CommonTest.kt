/*
 * Fixes the contract of the number helpers: keep only digits and, of those, at most the last
 * eleven, with null giving an empty string. Lists split on several separators and drop empty and
 * repeated entries in first-seen order.
 */
package uts.sdk.modules.jmIncomingCall

import org.junit.Assert.assertEquals
import org.junit.Test

class CommonTest {
	@Test
	fun numberKeepsDigitsAndTheLastEleven() {
		assertEquals("13800000000", normalizeNumber("+86 138-0000-0000"))
		assertEquals("110", normalizeNumber("110"))
		assertEquals("", normalizeNumber(null))
	}

	@Test
	fun listSplitsOnEachSeparatorAndDropsEmptyAndRepeatedEntries() {
		// "+86 13800000000" becomes 8613800000000, and its last eleven digits repeat the first
		// entry. "abc" has no digits, so both are dropped.
		assertEquals(
			listOf("13800000000", "13900000000", "02100000000"),
			normalizeNumbers("138 0000 0000, ;13900000000|abc|+86 13800000000;021-0000-0000")
		)
		assertEquals(emptyList<String>(), normalizeNumbers(null))
	}
}
