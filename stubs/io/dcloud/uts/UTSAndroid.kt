// Stand-in for the uni-app runtime that loads this plug-in: no registry serves it. Only the member
// that the plug-in calls is here.
package io.dcloud.uts

import android.app.ActivityThread
import android.content.Context

object UTSAndroid {
	/** The running application, as the host hands it to the plug-in. */
	fun getAppContext(): Context? {
		return ActivityThread.currentApplication()
	}
}
