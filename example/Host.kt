package example

import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import cyrivia.plugin.biometric.BiometricPlugin
import inswave.cyrivia.view.core.CallbackContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.device.AndroidKeyStoreProvider
import java.security.Security
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The host's part, as the program that loads the plug-in does it: the keystore is registered as
 * the platform does at start, the plug-in gets its activity and its scope, and each call goes to
 * execute. When the prompt shows, the sensor stand-in answers it: the user authenticates, or
 * cancels. Runs under Robolectric with ShadowSensorPrompt.
 */
class Host {
    val activity: FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    val plugin = BiometricPlugin()

    /** The last prompt that showed. */
    var prompt: BiometricPrompt? = null

    init {
        Security.addProvider(AndroidKeyStoreProvider())
        plugin.pluginActivity = activity
        plugin.cyriViaScope = CoroutineScope(Dispatchers.Default)
    }

    /** Calls execute and returns its answer: "success", "success <json>" or "error <code> <message>". */
    fun call(action: String, rawArgs: String, cancel: Boolean = false): String =
        answer(cancel) { plugin.execute(action, rawArgs, it) }

    /** Runs [start] with a callback context, answers the prompt if one shows, and waits for the answer. */
    fun answer(cancel: Boolean = false, start: (CallbackContext) -> Unit): String {
        val answers = LinkedBlockingQueue<String>()
        start(CallbackContext { answers.add(it) })
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowBiometricPrompt.getCurrentPrompt()?.let {
                prompt = it
                if (cancel) ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled by the user")
                else ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            }
            answers.poll(10, TimeUnit.MILLISECONDS)?.let { return it }
        }
        throw AssertionError("no answer")
    }
}
