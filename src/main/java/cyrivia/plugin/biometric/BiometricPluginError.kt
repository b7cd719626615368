/*
 * Lists the plugin's failure cases; each pairs a Fail callback status and numeric code with the
 * message that callers pass to CallbackContext.error.
 */
package cyrivia.plugin.biometric

import inswave.cyrivia.view.core.CallbackMsg
import inswave.cyrivia.view.core.CallbackStatusModel

enum class BiometricPluginError(val statusModel: CallbackStatusModel, val errorMsg: String) {
    EXCEEDED_CHARACTERS(CallbackStatusModel(2190, CallbackMsg.Fail), "Biometric Key length exceeded 20."),
    NONE_ENROLLED_IDENTITY(CallbackStatusModel(2191, CallbackMsg.Fail), "The identity is not enrolled."),
    NO_STORED_KEY(CallbackStatusModel(2192, CallbackMsg.Fail), "There is no stored key."),
    /**
     * The two %s placeholders take the authentication error code and text, which are filled in
     * with String.format when a prompt error is reported.
     */
    BIOMETRIC_AUTH_ERROR(CallbackStatusModel(2193, CallbackMsg.Fail), "Biometric Authentication errorCode: %s / errorMsg: %s.")
}
