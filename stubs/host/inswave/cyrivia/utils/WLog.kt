// Stand-in for the host program's logger, which is not here: writes to Android's log.
package inswave.cyrivia.utils

import android.util.Log

object WLog {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
