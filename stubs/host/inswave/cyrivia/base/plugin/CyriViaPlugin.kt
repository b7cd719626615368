// Stand-in for the host program, the hybrid-app framework that loads this plug-in and is not
// here: only the members that the plug-in uses. The host sets pluginActivity and cyriViaScope
// before it calls execute; the scope runs the actions off the main thread.
package inswave.cyrivia.base.plugin

import androidx.fragment.app.FragmentActivity
import inswave.cyrivia.view.core.CallbackContext
import kotlinx.coroutines.CoroutineScope

abstract class CyriViaPlugin {
    lateinit var pluginActivity: FragmentActivity
    lateinit var cyriViaScope: CoroutineScope

    abstract fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean
}
