package cyrivia.plugin.biometric

import android.content.Context
import android.hardware.biometrics.BiometricManager
import androidx.biometric.BiometricPrompt
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import stubs.device.ShadowSensorPrompt
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.crypto.Cipher

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSensorPrompt::class])
class BiometricPluginTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh Host with its own
     * activity and plug-in.
     */
    private val host = Host()
    private val noStoredKey = "error 2192 There is no stored key."
    /**
     * Code 10 is BIOMETRIC_ERROR_USER_CANCELED, which is what Host sends when cancel is true; the
     * plug-in wraps it with its own text and a closing period.
     */
    private val cancelled = "error 2193 Biometric Authentication errorCode: 10 / errorMsg: Cancelled by the user."

    /**
     * Values are put into the JSON without escaping, so key and data must not contain quotes or
     * backslashes.
     */
    private fun encrypt(key: String = "pin", data: String = "4921", cancel: Boolean = false) =
        host.call("encryptData", """{"key": "$key", "data": "$data"}""", cancel)

    private fun call(action: String, key: String = "pin", cancel: Boolean = false) = host.call(action, """{"key": "$key"}""", cancel)

    private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * The shadow's setting lasts for the rest of the test, so every later call sees a device with
     * no enrolled identity.
     */
    private fun noneEnrolled() =
        Shadow.extract<ShadowBiometricManager>(host.activity.getSystemService(BiometricManager::class.java)).setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)

    @Test
    fun encryptStoresCiphertextAndIvUnderTheKey() {
        assertEquals("success", encrypt(data = "secret"))
        // The double-bang fails the test if nothing was stored under the key name.
        val data = host.activity.getSharedPreferences(BiometricPromptManager.SHAREDPREFERENCE_DATA, Context.MODE_PRIVATE).getString("pin", null)!!
        assertTrue(host.activity.getSharedPreferences(BiometricPromptManager.SHAREDPREFERENCE_VECTOR, Context.MODE_PRIVATE).contains("pin"))
        assertTrue(keyStore().containsAlias("pin"))
        // Stored data must not be blank and must not hold the plain text.
        assertTrue(data.isNotBlank() && !data.contains("secret"))
    }

    @Test
    fun checkNeedsDataIvAndKeyAlias() {
        assertEquals(noStoredKey, call("checkData"))
        encrypt()
        assertEquals("success", call("checkData"))
        // Only the key alias is removed here while both preference entries stay, so checkData
        // needs all three to succeed.
        keyStore().deleteEntry("pin")
        assertEquals(noStoredKey, call("checkData"))
    }

    @Test
    fun decryptAnswersThePlainText() {
        encrypt(data = "4921 ok")
        assertEquals("""success {"DecryptData":"4921 ok"}""", call("decryptData"))
    }

    @Test
    fun deleteRemovesKeyAndData() {
        encrypt()
        assertEquals("success", call("deleteData"))
        assertEquals(noStoredKey, call("checkData"))
        assertEquals(false, keyStore().containsAlias("pin"))
    }

    @Test
    fun unknownActionFailsAtOnce() {
        var answer: String? = null
        // No waiting is done here, so the error for an unknown action must be delivered before
        // execute returns; execute still returns true.
        assertTrue(host.plugin.execute("rotateKey", "{}", inswave.cyrivia.view.core.CallbackContext { answer = it }))
        assertEquals("error 1004 Request Action: rotateKey", answer)
    }

    @Test
    fun missingKeyOrDataIsAnInvalidParam() {
        for (action in listOf("encryptData", "checkData", "decryptData", "deleteData")) {
            // The action name is the assert message, so a failure shows which action went wrong.
            assertEquals(action, "error 1001 INVALID_PARAM", host.call(action, """{"data": "4921"}"""))
        }
        assertEquals("error 1001 INVALID_PARAM", host.call("encryptData", """{"key": "pin"}"""))
    }

    @Test
    fun keysOverTwentyCharactersAreRefused() {
        val tooLong = "k".repeat(21)
        for (action in listOf("checkData", "decryptData", "deleteData")) {
            assertEquals(action, "error 2190 Biometric Key length exceeded 20.", call(action, tooLong))
        }
        assertEquals("error 2190 Biometric Key length exceeded 20.", encrypt(key = tooLong))
        assertEquals("success", encrypt(key = "k".repeat(20)))
    }

    @Test
    fun encryptAndDeleteNeedAnEnrolledIdentityWhileCheckAndDecryptDoNot() {
        // Enrolment is removed only after a key exists, so check and decrypt have stored data to
        // work on.
        encrypt()
        noneEnrolled()
        assertEquals("error 2191 The identity is not enrolled.", encrypt())
        assertEquals("error 2191 The identity is not enrolled.", call("deleteData"))
        assertEquals("success", call("checkData"))
        assertEquals("""success {"DecryptData":"4921"}""", call("decryptData"))
    }

    @Test
    fun nothingStoredAnswersNoStoredKeyWithoutAPrompt() {
        // A prompt would be cancelled here and answer 2193.
        assertEquals(noStoredKey, call("decryptData", cancel = true))
        assertEquals(noStoredKey, call("deleteData", cancel = true))
    }

    @Test
    fun cancelledPromptAnswersTheCodeAndTextAndChangesNothing() {
        // A cancelled encrypt must leave nothing behind; the checkData that follows proves this.
        assertEquals(cancelled, encrypt(cancel = true))
        assertEquals(noStoredKey, call("checkData"))
        encrypt()
        assertEquals(cancelled, call("decryptData", cancel = true))
        assertEquals(cancelled, call("deleteData", cancel = true))
        assertEquals("success", call("checkData"))
    }

    @Test
    fun promptTextsComeFromTheArgumentsOrTheStringResources() {
        // Title and negativeText given in the arguments replace the defaults; host.prompt holds
        // the last prompt shown.
        host.call("encryptData", """{"key": "pin", "data": "1", "title": "Unlock", "negativeText": "Not now"}""")
        assertEquals("Unlock", host.prompt?.title)
        assertEquals("Not now", host.prompt?.negativeButtonText)
        call("decryptData")
        // With no texts in the arguments, the prompt falls back to the plug-in's string resources
        // and the platform's cancel label.
        assertEquals(host.activity.getString(R.string.title), host.prompt?.title)
        assertEquals(host.activity.getString(R.string.description), host.prompt?.description)
        assertEquals(host.activity.getString(android.R.string.cancel), host.prompt?.negativeButtonText)
    }

    @Test
    fun encryptAuthenticationCallbackStoresWhatThePluginDecryptsAndReportsErrors() {
        encrypt()
        // The stored key alone is used to build a cipher outside the plug-in. The loop cancels
        // first, so the success pass that follows overwrites "4921" with "new".
        val secretKey = keyStore().getKey("pin", null)
        for (cancel in listOf(true, false)) {
            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding").apply { init(Cipher.ENCRYPT_MODE, secretKey) }
            val answer = host.answer(cancel) { context ->
                val callback = EncryptAuthenticationCallback(
                    "new".toByteArray(), BiometricPromptManager(host.activity),
                    BiometricPlugin.BiometricData("pin", null, null, null, null, null),
                    { context.success() }, { status, msg -> context.error(status, msg) }
                )
                // ShadowSensorPrompt hands this CryptoObject back on success, so the callback gets
                // an initialised cipher.
                BiometricPrompt(host.activity, Executors.newSingleThreadExecutor(), callback).authenticate(
                    BiometricPrompt.PromptInfo.Builder().setTitle("Store").setNegativeButtonText("Cancel").build(),
                    BiometricPrompt.CryptoObject(cipher)
                )
            }
            assertEquals(if (cancel) cancelled else "success", answer)
        }
        // Decrypting "new" shows that the callback stores data in the same form the plug-in reads
        // back.
        assertEquals("""success {"DecryptData":"new"}""", call("decryptData"))
    }

    @Test
    fun executeBiometricDecryptsOnlyWithAnEnrolledIdentity() {
        encrypt()
        assertEquals("""success {"DecryptData":"4921"}""", host.answer { host.plugin.executeBiometric("""{"key": "pin"}""", it) })
        noneEnrolled()
        assertEquals("error 2191 The identity is not enrolled.", host.answer { host.plugin.executeBiometric("""{"key": "pin"}""", it) })
    }
}
