/*
 * Keeps one string per caller-supplied key, encrypted with an AES key in the Android Keystore that
 * needs user authentication, so that every use of the key sits behind a biometric prompt.
 * Encrypting creates the key and an encrypt cipher, then shows the prompt. On success, the
 * authorized cipher encrypts the data, and the ciphertext and IV are saved in Base64 to two
 * SharedPreferences files under that same key. Decrypting and deleting rebuild a decrypt cipher
 * from the stored key and IV, authenticate, then decrypt. Delete then removes the keystore entry
 * and both stored values. Results and errors go to callbacks rather than return values.
 */
package cyrivia.plugin.biometric

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.annotation.RequiresApi
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import inswave.cyrivia.utils.WLog
import inswave.cyrivia.view.core.CallbackStatus
import inswave.cyrivia.view.core.CallbackStatusModel
import java.security.KeyStore
import java.security.ProviderException
import java.util.concurrent.Executors
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import org.json.JSONObject
import cyrivia.plugin.biometric.BiometricPlugin.BiometricData

/**
 * Hosts the prompt in the given activity and reads its resources and preferences. Each public
 * operation is keyed by biometricData.key, which serves as the keystore alias and as the
 * preference key in both files.
 */
class BiometricPromptManager(private val activity : FragmentActivity) {
    private val TAG = this::class.java.simpleName
    /**
     * Ciphertext and IV live in separate files under the same key. An entry is only usable when
     * both files and the keystore alias agree.
     */
    private val sharedPreferencesData: SharedPreferences = activity.getSharedPreferences(SHAREDPREFERENCE_DATA, Context.MODE_PRIVATE)
    private val sharedPreferencesVector : SharedPreferences = activity.getSharedPreferences(SHAREDPREFERENCE_VECTOR, Context.MODE_PRIVATE)
    /**
     * The AndroidKeyStore must be loaded before use; it takes no stream or password, so null is
     * passed.
     */
    private val keyStore = KeyStore.getInstance(KEYSTORE).apply {
        load(null)
    }

    companion object {
        private const val KEYSTORE = "AndroidKeyStore"
        private const val ALGORITHM = KeyProperties.KEY_ALGORITHM_AES
        private const val BLOCK_MODE = KeyProperties.BLOCK_MODE_CBC
        private const val PADDING = KeyProperties.ENCRYPTION_PADDING_PKCS7
        const val SHAREDPREFERENCE_DATA = "biometric_data"
        const val SHAREDPREFERENCE_VECTOR = "biometric_vector"

        /**
         * Joins the three constants into the cipher transformation, e.g. "AES" + "CBC" +
         * "PKCS7Padding" gives "AES/CBC/PKCS7Padding". It must match the block mode and padding
         * given to the key spec in createKey, or Cipher.init rejects the key.
         */
        private fun keyTransformation(): String {
            return listOf(ALGORITHM, BLOCK_MODE, PADDING).joinToString(separator = "/")
        }
    }

    /**
     * Get Key From KeyStore
     * @return Key Object
     * */
    private fun getKey(key : String) = keyStore.getKey(key, null)


    /**
     * Builds a decrypt cipher and hands it to handleDelete; nothing is removed until the user
     * authenticates. KeyPermanentlyInvalidatedException comes from init when the keystore no
     * longer allows this key to be used.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    fun deleteData(biometricData: BiometricData, successAction: () -> Unit, failedAction: (CallbackStatusModel, String) -> Unit) {
        try {
            // A missing alias yields null rather than an exception, which leads to the
            // NO_STORED_KEY branch below.
            val secretKey = getKey(biometricData.key)

            val initializationVector = getInitializationVector(biometricData.key)
            // Only the key and IV are checked here. Whether ciphertext exists is not tested until
            // the authenticated doFinal.
            if(secretKey != null && initializationVector != null) {
                val cipher = Cipher.getInstance(keyTransformation()).apply {
                    // The stored IV must be supplied, because CBC decryption needs the same IV the
                    // encrypting cipher generated.
                    init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(initializationVector))
                }

                handleDelete(biometricData, cipher, successAction, failedAction)
            }
            else failedAction(BiometricPluginError.NO_STORED_KEY.statusModel, BiometricPluginError.NO_STORED_KEY.errorMsg)
        }
        catch(e: KeyPermanentlyInvalidatedException) {
            failedAction(CallbackStatus.EXCEPTION.statusModel, e.localizedMessage)
        }
        catch(e: ProviderException) {
            failedAction(CallbackStatus.EXCEPTION.statusModel, e.localizedMessage)
        }
        catch(e: Throwable) {
            failedAction(CallbackStatus.UNKNOWN.statusModel, e.localizedMessage)
        }
    }

    /**
     * Reports presence only, with no prompt and no cryptographic check. The infix `and` is not
     * short-circuiting, so containsAlias is queried even when a preference value is missing.
     */
    fun checkData(biometricData: BiometricData, successAction: () -> Unit, failedAction: (CallbackStatusModel, String) -> Unit) {
        try {
            val dataStr = sharedPreferencesData.getString(biometricData.key, null)
            val vectorStr = sharedPreferencesVector.getString(biometricData.key, null)
            if((dataStr != null) and (vectorStr != null) and keyStore.containsAlias(biometricData.key)) {
                successAction()
            }else
                failedAction(BiometricPluginError.NO_STORED_KEY.statusModel, BiometricPluginError.NO_STORED_KEY.errorMsg)
        }
        catch(e: ProviderException) {
            failedAction(CallbackStatus.EXCEPTION.statusModel, e.localizedMessage)
        }
        catch(e: Throwable) {
            failedAction(CallbackStatus.UNKNOWN.statusModel, e.localizedMessage)
        }
    }


    /**
     * Encrypt The Data Recieved with Biometric Prompt
     * @param successAction Action to perform when encryption succeeds
     * @param failedAction Action to perform when encryption is failed
     * */
    @RequiresApi(Build.VERSION_CODES.M)
    fun encryptData(biometricData: BiometricData, successAction: () -> Unit, failedAction: (CallbackStatusModel, String) -> Unit) {
        // createKey generates a fresh key under this alias, which replaces any existing entry with
        // that alias. Data encrypted earlier under it can then no longer be decrypted.
        try {
            val secretKey = createKey(biometricData.key)
            // No IV is passed. The cipher picks a random one, which handleEncrypt later reads from
            // the authenticated cipher and stores.
            val cipher = Cipher.getInstance(keyTransformation()).apply {
                init(Cipher.ENCRYPT_MODE, secretKey)
            }

            // A null data value fails the `!!` here. The resulting NullPointerException lands in
            // the generic Exception branch and is reported as UNKNOWN.
            handleEncrypt(biometricData, cipher, biometricData.data?.toByteArray(Charsets.UTF_8)!!, successAction, failedAction)
        }
        catch(e: KeyPermanentlyInvalidatedException) {
            failedAction(CallbackStatus.EXCEPTION.statusModel, e.localizedMessage)
        }
        catch(e: ProviderException) {
            failedAction(CallbackStatus.EXCEPTION.statusModel, e.localizedMessage)
        }
        catch(e:java.lang.Exception) {
            WLog.d(TAG, "Encrypt BiometricPrompt exception :: ${e.message}")
            failedAction(CallbackStatus.UNKNOWN.statusModel, e.localizedMessage)
        }
    }


    /**
     * Decrypt The Data Recieved with Biometric Prompt
     * @param successAction Action to Perform with Decrpyted Data that user Passed
     * @param failedAction Action to perform when decryption is failed
     * */
    @RequiresApi(Build.VERSION_CODES.M)
    fun decryptData(biometricData: BiometricData, successAction: (JSONObject) -> Unit, failedAction: (CallbackStatusModel, String) -> Unit) {
        try {
            val secretKey = getKey(biometricData.key)

            val initializationVector = getInitializationVector(biometricData.key)
            if(secretKey != null && initializationVector != null) {
                val cipher = Cipher.getInstance(keyTransformation()).apply {
                    init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(initializationVector))
                }

                handleDecrypt(biometricData, cipher, successAction, failedAction)
            }
            else failedAction(BiometricPluginError.NO_STORED_KEY.statusModel, BiometricPluginError.NO_STORED_KEY.errorMsg)
        }
        catch(e: KeyPermanentlyInvalidatedException) {
            failedAction(CallbackStatus.EXCEPTION.statusModel, e.localizedMessage)
        }
        catch(e: ProviderException) {
            failedAction(CallbackStatus.EXCEPTION.statusModel, e.localizedMessage)
        }
        catch(e:java.lang.Exception) {
            WLog.d(TAG, "Decrypt BiometricPrompt exception :: ${e.message}")
            failedAction(CallbackStatus.UNKNOWN.statusModel, e.localizedMessage)
        }
    }

    /**
     * Create Key in KeyStore
     * */
    private fun createKey(key: String): SecretKey {
        // Using the AndroidKeyStore provider keeps the generated key inside the keystore under the
        // given alias.
        val keyGen = KeyGenerator.getInstance(ALGORITHM, KEYSTORE)

        // Below API 23 a plain Exception is thrown, which encryptData reports as UNKNOWN.
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both purposes are granted so the same key can decrypt later. Requiring user
            // authentication without a validity duration means each cipher operation must be
            // authorized through a CryptoObject-bound prompt.
            keyGen.init(
                KeyGenParameterSpec.Builder(key, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(BLOCK_MODE)
                        .setEncryptionPaddings(PADDING)
                        .setUserAuthenticationRequired(true)
                        .build()
            )

            keyGen.generateKey()
        }else
            throw Exception("Biometric Plugin needs API Level 23(M)")
    }

    /**
     * Get Saved Initialization Vector
     * @return Saved Initialization Vector with ByteArray Type
     * */
    private fun getInitializationVector(key : String) = sharedPreferencesVector.getString(key, null)?.let { Base64.decode(it, Base64.DEFAULT) }

    /**
     * Returns null when nothing is stored for the key, otherwise the decoded ciphertext bytes.
     */
    private fun getEncryptedData(key : String) = sharedPreferencesData.getString(key, null)?.let { Base64.decode(it, Base64.DEFAULT) }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun handleEncrypt(biometricData: BiometricData, cipher: Cipher, data: ByteArray, successAction: () -> Unit, failedAction: (CallbackStatusModel, String) -> Unit) {
        // Each call gets its own single-thread executor, shut down once the prompt ends. The
        // authentication callbacks, and so successAction and failedAction, run on that thread and
        // not on the main thread.
        val executor = Executors.newSingleThreadExecutor()

        // The prompt is attached to the activity, and its callbacks are dispatched on the executor
        // created above.
        val biometricPrompt = BiometricPrompt(
                activity,
                executor,
                object: BiometricPrompt.AuthenticationCallback() {
                    // Called both for cancellation and for hardware or lockout errors. The message
                    // template receives the numeric code first, then the platform text.
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        super.onAuthenticationError(errorCode, errString)
                        executor.shutdown()
                        failedAction(BiometricPluginError.BIOMETRIC_AUTH_ERROR.statusModel, BiometricPluginError.BIOMETRIC_AUTH_ERROR.errorMsg.format(errorCode.toString(), errString.toString()))
                    }

                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        executor.shutdown()

                        // The cipher in the result is the one passed to authenticate, now
                        // authorized for a single operation. Its iv property holds the IV
                        // generated at init.
                        result.cryptoObject?.cipher?.apply {
                            try {
                                val encryptedData = doFinal(data)
                                // Stored before successAction so that a caller reacting to success
                                // finds the ciphertext and IV already written. Both writes use
                                // apply(), so they reach disk asynchronously.
                                saveEncryptedData(biometricData.key, encryptedData, iv)
                                successAction()
                            } catch (e: IllegalBlockSizeException) {
                                failedAction(CallbackStatus.EXCEPTION.statusModel, e.localizedMessage)
                                return
                            } catch (e: BadPaddingException) {
                                failedAction(CallbackStatus.EXCEPTION.statusModel, e.localizedMessage)
                                return
                            }
                        }
                    }
                }
        )

        val promptInfo = biometricPromptInfo(biometricData.title, biometricData.subTitle, biometricData.description, biometricData.negativeText)

        // The prompt is shown from the UI thread, since authenticate may be invoked from any
        // thread here. Failures caught in this block are reported on the UI thread, unlike the
        // callback results.
        activity.runOnUiThread {
            try {
                biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
            } catch (e: KeyPermanentlyInvalidatedException) {
                failedAction(CallbackStatus.EXCEPTION.statusModel, e.localizedMessage)
            }
        }
    }

    // Authenticates with the stored key, then removes the key and the stored data
    @RequiresApi(Build.VERSION_CODES.M)
    private fun handleDelete(biometricData: BiometricData, cipher: Cipher, successAction: () -> Unit, failedAction: (CallbackStatusModel, String) -> Unit) {
        val executor = Executors.newSingleThreadExecutor()

        // Follows the same prompt setup as handleEncrypt. Only the success branch differs.
        val biometricPrompt = BiometricPrompt(
                activity,
                executor,
                object: BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        super.onAuthenticationError(errorCode, errString)
                        executor.shutdown()
                        failedAction(BiometricPluginError.BIOMETRIC_AUTH_ERROR.statusModel, BiometricPluginError.BIOMETRIC_AUTH_ERROR.errorMsg.format(errorCode.toString(), errString.toString()))
                    }


                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        executor.shutdown()
                        result.cryptoObject?.cipher?.apply {
                            try {
                                // The decrypted bytes are discarded. This step only proves the key
                                // still decrypts the stored data, and any padding or block-size
                                // error stops the method before anything is deleted.
                                doFinal(getEncryptedData(biometricData.key))
                                // Removes the keystore entry first and then both preference
                                // values, so that checkData reports NO_STORED_KEY afterwards.
                                keyStore.deleteEntry(biometricData.key)
                                sharedPreferencesData.edit().remove(biometricData.key).apply()
                                sharedPreferencesVector.edit().remove(biometricData.key).apply()
                                successAction()
                            } catch (e: IllegalBlockSizeException) {
                                failedAction(CallbackStatus.EXCEPTION.statusModel, e.localizedMessage)
                                return
                            } catch (e: BadPaddingException) {
                                failedAction(CallbackStatus.EXCEPTION.statusModel, e.localizedMessage)
                                return
                            }
                        }
                    }
                }
        )

        val promptInfo = biometricPromptInfo(biometricData.title, biometricData.subTitle, biometricData.description, biometricData.negativeText)

        activity.runOnUiThread {
            try {
                biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
            } catch (e: KeyPermanentlyInvalidatedException) {
                failedAction(CallbackStatus.EXCEPTION.statusModel, e.localizedMessage)
            }
        }
    }


    @RequiresApi(Build.VERSION_CODES.M)
    private fun handleDecrypt(biometricData: BiometricData, cipher: Cipher, successAction: (JSONObject) -> Unit, failedAction: (CallbackStatusModel, String) -> Unit) {
        // Uses the same executor and prompt pattern as handleEncrypt. The success callback
        // receives a JSON object instead of no value.
        val executor = Executors.newSingleThreadExecutor()

        val biometricPrompt = BiometricPrompt(
                activity,
                executor,
                object: BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        super.onAuthenticationError(errorCode, errString)
                        executor.shutdown()
                        failedAction(BiometricPluginError.BIOMETRIC_AUTH_ERROR.statusModel, BiometricPluginError.BIOMETRIC_AUTH_ERROR.errorMsg.format(errorCode.toString(), errString.toString()))
                    }


                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        executor.shutdown()
                        // Decrypts the stored ciphertext with the authorized cipher, which was
                        // initialized with the stored IV in decryptData.
                        result.cryptoObject?.cipher?.apply {
                            try {
                                //Decrypt the data
                                val plainText = String(doFinal(getEncryptedData(biometricData.key)), Charsets.UTF_8)
                                // The plaintext is returned as the single field "DecryptData". For
                                // example, stored text "abc" becomes {"DecryptData":"abc"}.
                                successAction(JSONObject().put("DecryptData", plainText))
                            } catch (e: IllegalBlockSizeException) {
                                failedAction(CallbackStatus.EXCEPTION.statusModel, e.localizedMessage)
                                return
                            } catch (e: BadPaddingException) {
                                failedAction(CallbackStatus.EXCEPTION.statusModel, e.localizedMessage)
                                return
                            }
                        }
                    }
                }
        )

        val promptInfo = biometricPromptInfo(biometricData.title, biometricData.subTitle, biometricData.description, biometricData.negativeText)

        activity.runOnUiThread {
            try {
                biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
            } catch (e: KeyPermanentlyInvalidatedException) {
                failedAction(CallbackStatus.EXCEPTION.statusModel, e.localizedMessage)
            }
        }
    }

    /**
     * Ciphertext and IV go under the same key in their own files, both as Base64 DEFAULT, matching
     * the decoding in getEncryptedData and getInitializationVector.
     */
    fun saveEncryptedData(key : String, dataEncrypted: ByteArray, initializationVector: ByteArray) {
        sharedPreferencesData.edit().putString(key, Base64.encodeToString(dataEncrypted, Base64.DEFAULT)).apply()
        sharedPreferencesVector.edit().putString(key, Base64.encodeToString(initializationVector, Base64.DEFAULT)).apply()
    }

    /**
     * Each null argument falls back to an app string resource named title, subTitle or
     * description. Those resources are looked up only when their argument is null. The negative
     * button falls back to the platform's cancel text.
     */
    private fun biometricPromptInfo(title: String?, subTitle: String?, description: String?, negativeText: String?): BiometricPrompt.PromptInfo
            = BiometricPrompt.PromptInfo.Builder().let { builder ->
                val defaultTitle = title ?: activity.resources.getString(getResourceID("title", "string"))
                val defaultsubTitle = subTitle ?: activity.resources.getString(getResourceID("subTitle", "string"))
                val defaultdescription = description ?: activity.resources.getString(getResourceID("description", "string"))
                builder.setTitle(title ?: defaultTitle)
                builder.setSubtitle(subTitle ?: defaultsubTitle)
                builder.setDescription(description ?: defaultdescription)
                builder.setNegativeButtonText(negativeText ?: activity.resources.getText(android.R.string.cancel))

                builder.build()
    }

    /**
     * Resolves a resource by name and type within the app's own package, e.g. ("title", "string")
     * gives the id of the string resource named title.
     */
    private fun getResourceID(id : String, type : String) : Int {
        return activity.packageManager?.getResourcesForApplication(activity.packageName)?.getIdentifier(id, type, activity.packageName)!!
    }
}
