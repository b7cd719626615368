/*
 * Parses the JSON arguments of a biometric call and checks key presence, key length and
 * enrollment, in that order. If all checks pass, it hands the data to
 * BiometricPromptManager.decryptData and routes that call's result or error into the callback
 * context.
 */
package cyrivia.plugin.biometric

import androidx.biometric.BiometricManager
import com.google.gson.Gson
import inswave.cyrivia.view.core.CallbackContext
import inswave.cyrivia.view.core.CallbackStatus

internal fun BiometricPlugin.executeBiometric(rawArgs:String, callbackContext: CallbackContext) {

    // Malformed JSON gives null here instead of throwing, so it ends in the invalid-parameter
    // branch below.
    val biometricData = runCatching { Gson().fromJson(rawArgs, BiometricPlugin.BiometricData::class.java) }.getOrNull()

    if (biometricData?.key == null) {
        callbackContext.error(CallbackStatus.INVALID_PARAM)
    } else if (biometricData.key.length > 20) {
        callbackContext.error(BiometricPluginError.EXCEEDED_CHARACTERS.statusModel, BiometricPluginError.EXCEEDED_CHARACTERS.errorMsg)
    } else if (BiometricManager.from(pluginActivity).canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
        callbackContext.error(BiometricPluginError.NONE_ENROLLED_IDENTITY.statusModel, BiometricPluginError.NONE_ENROLLED_IDENTITY.errorMsg)
    } else {
        val manager = BiometricPromptManager(pluginActivity)
        manager.decryptData(
            biometricData,
            { jObj -> callbackContext.success(jObj) },
            { statusModel, errorMsg -> callbackContext.error(statusModel, errorMsg) }
        )
    }
}
