/*
 * Handles the outcome of a biometric prompt started for encryption. On success it encrypts the
 * held bytes with the cipher that authentication unlocked, saves the ciphertext and IV under the
 * key through BiometricPromptManager, and then calls successAction. Prompt errors and cipher
 * failures go to failedAction with a status model and a message.
 */
package cyrivia.plugin.biometric

import androidx.biometric.BiometricPrompt
import inswave.cyrivia.view.core.CallbackStatus
import inswave.cyrivia.view.core.CallbackStatusModel
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException

class EncryptAuthenticationCallback(
    private val data: ByteArray,
    private val manager: BiometricPromptManager,
    private val biometricData: BiometricPlugin.BiometricData,
    private val successAction: () -> Unit,
    private val failedAction: (CallbackStatusModel, String) -> Unit
) :
    BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        super.onAuthenticationError(errorCode, errString)
        // Each prompt error is reported with one shared status, and the platform's error code and
        // text are formatted into the message.
        failedAction(
            BiometricPluginError.BIOMETRIC_AUTH_ERROR.statusModel,
            String.format(BiometricPluginError.BIOMETRIC_AUTH_ERROR.errorMsg, errorCode.toString(), errString.toString())
        )
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        super.onAuthenticationSucceeded(result)

        // Encrypt with the cipher unlocked by authentication and store ciphertext with its IV
        result.cryptoObject?.cipher?.apply {
            try {
                // The IV is stored next to the ciphertext because decrypting with the same key
                // needs it.
                val iv = this.iv
                val encryptedData = this.doFinal(data)
                manager.saveEncryptedData(
                    biometricData.key, encryptedData, iv
                )
                // successAction runs only after saveEncryptedData has returned.
                successAction()
            } catch (e: IllegalBlockSizeException) {
                failedAction(CallbackStatus.EXCEPTION.statusModel, e.localizedMessage)
            } catch (e: BadPaddingException) {
                failedAction(CallbackStatus.EXCEPTION.statusModel, e.localizedMessage)
            }
        }
    }
}
