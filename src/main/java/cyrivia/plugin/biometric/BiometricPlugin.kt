/*
 * Bridges JavaScript requests to biometric-protected storage. Each call arrives as an action name
 * plus a JSON argument string, which Gson parses into a BiometricData. The parsed value is checked
 * and then handed to a fresh BiometricPromptManager, together with lambdas that relay its outcome
 * to the CallbackContext. The four known actions run inside cyriViaScope.launch, so execute can
 * return before the result is reported. Checks run in a fixed order: a missing key (or, for
 * encryption, missing data), then a key longer than 20 characters, then, for delete and encrypt
 * only, no enrolled biometric.
 */
package cyrivia.plugin.biometric

import android.os.Build
import androidx.annotation.RequiresApi
import androidx.biometric.BiometricManager
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import inswave.cyrivia.base.plugin.CyriViaPlugin
import inswave.cyrivia.view.core.CallbackContext
import inswave.cyrivia.view.core.CallbackStatus
import inswave.cyrivia.view.core.CallbackStatusModel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 지문을 포함한 생체인증 정보를 이용해 민감정보를 암/복호화 하는 클래스
 */
class BiometricPlugin : CyriViaPlugin() {

    /**
     * @private
     * deleteData() 실행 명령
     */
    private val DELETE_DATA = "deleteData"

    /**
     * @private
     * checkData() 실행 명령
     */
    private val CHECK_DATA = "checkData"

    /**
     * @private
     * encryptData() 실행 명령
     */
    private val ENCRYPT_DATA = "encryptData"

    /**
     * @private
     * decryptData() 실행 명령
     */
    private val DECRYPT_DATA = "decryptData"

    /**
     * 공통 매개변수 객체
     */
    data class BiometricData(
        @SerializedName("key") val key: String,
        @SerializedName("data") val data: String?,
        @SerializedName("title") val title: String?,
        @SerializedName("subTitle") val subTitle: String?,
        @SerializedName("description") val description: String?,
        @SerializedName("negativeText") val negativeText: String?
    )

    /**
     * BiometricPlugin이 구현해야할 execute Method. Javascript로 부터 action값과 args를 전달 받아 각 Action에 대한 처리를 한다.
     *
     * @param action [String] Javascript로 부터 전달받은 실행 명령어 값
     * @param rawArgs [String] Javascript와의 정보 교환을 위한 문자열 데이터
     * @param callbackContext [CallbackContext] 비동기 방식으로 처리해야 하므로 콜백 핸들링 오브젝트를 받는다
     *
     * @return [Boolean] 항상 true
     */
    @RequiresApi(Build.VERSION_CODES.M)
    override fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean {
        /**
         * Actions match by exact, case-sensitive string comparison against the four private
         * constants, so a value such as "DeleteData" falls through to the else branch.
         */
        when (action) {

            DELETE_DATA -> {
                cyriViaScope.launch {
                    // An empty body, the JSON literal null or text that is not JSON leaves
                    // inputData null, and the key check below answers INVALID_PARAM for it.
                    val inputData = runCatching { Gson().fromJson(rawArgs, BiometricData::class.java) }.getOrNull()

                    // key is non-null in Kotlin, but Gson fills fields by reflection, so a JSON
                    // object without "key" yields a BiometricData whose key is really null; the
                    // safe call catches that case as well as a failed parse.
                    if (inputData?.key == null) {
                        callbackContext.error(CallbackStatus.INVALID_PARAM)
                        return@launch
                    }

                    // String.length counts UTF-16 units: a 20-character key passes, while a
                    // 21-character key is rejected with EXCEEDED_CHARACTERS before any biometric
                    // work starts.
                    if (inputData.key.length > 20) {
                        callbackContext.error(BiometricPluginError.EXCEEDED_CHARACTERS.statusModel, BiometricPluginError.EXCEEDED_CHARACTERS.errorMsg)
                        return@launch
                    }

                    val biometricManager = BiometricManager.from(pluginActivity)
                    // Only the not-enrolled result stops the request here; other canAuthenticate()
                    // results, such as no hardware, still go on to BiometricPromptManager.
                    if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                        callbackContext.error(BiometricPluginError.NONE_ENROLLED_IDENTITY.statusModel, BiometricPluginError.NONE_ENROLLED_IDENTITY.errorMsg)
                        return@launch
                    }

                    // Success carries no payload, and the failure lambda passes the manager's
                    // status model and message through unchanged.
                    val successCB = { callbackContext.success() }
                    BiometricPromptManager(pluginActivity).deleteData(inputData, successCB) { statusModel, msg ->
                        callbackContext.error(statusModel, msg)
                    }
                }
            }
            CHECK_DATA -> {
                cyriViaScope.launch {
                    // Unlike the delete and encrypt branches, this one does not query
                    // BiometricManager, so enrollment state is left to checkData.
                    val inputData = runCatching { Gson().fromJson(rawArgs, BiometricData::class.java) }.getOrNull()

                    if (inputData?.key == null) {
                        callbackContext.error(CallbackStatus.INVALID_PARAM)
                        return@launch
                    }

                    if (inputData.key.length > 20) {
                        callbackContext.error(BiometricPluginError.EXCEEDED_CHARACTERS.statusModel, BiometricPluginError.EXCEEDED_CHARACTERS.errorMsg)
                        return@launch
                    }

                    val successCB = { callbackContext.success() }
                    val failCB = { statusModel: CallbackStatusModel, msg: String ->
                        callbackContext.error(statusModel, msg)
                    }

                    BiometricPromptManager(pluginActivity).checkData(inputData, successCB, failCB)
                }
            }
            ENCRYPT_DATA -> {
                cyriViaScope.launch {
                    val inputData = runCatching { Gson().fromJson(rawArgs, BiometricData::class.java) }.getOrNull()

                    // Encryption also needs data, so a missing or explicit null "data" gives
                    // INVALID_PARAM, while an empty string passes this check.
                    if (inputData?.key == null || inputData.data == null) {
                        callbackContext.error(CallbackStatus.INVALID_PARAM)
                        return@launch
                    }

                    if (inputData.key.length > 20) {
                        callbackContext.error(BiometricPluginError.EXCEEDED_CHARACTERS.statusModel, BiometricPluginError.EXCEEDED_CHARACTERS.errorMsg)
                        return@launch
                    }

                    val biometricManager = BiometricManager.from(pluginActivity)
                    if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                        callbackContext.error(BiometricPluginError.NONE_ENROLLED_IDENTITY.statusModel, BiometricPluginError.NONE_ENROLLED_IDENTITY.errorMsg)
                        return@launch
                    }

                    val successCB = { callbackContext.success() }
                    val failCB = { statusModel: CallbackStatusModel, msg: String ->
                        callbackContext.error(statusModel, msg)
                    }

                    // A new BiometricPromptManager is built for every request from pluginActivity,
                    // so this class keeps no state between calls.
                    BiometricPromptManager(pluginActivity).encryptData(inputData, successCB, failCB)
                }
            }

            DECRYPT_DATA -> {
                cyriViaScope.launch {
                    val inputData = runCatching { Gson().fromJson(rawArgs, BiometricData::class.java) }.getOrNull()

                    // The data field is not required for decryption, and, as with checkData, there
                    // is no enrollment check before the manager is called.
                    if (inputData?.key == null) {
                        callbackContext.error(CallbackStatus.INVALID_PARAM)
                        return@launch
                    }

                    if (inputData.key.length > 20) {
                        callbackContext.error(BiometricPluginError.EXCEEDED_CHARACTERS.statusModel, BiometricPluginError.EXCEEDED_CHARACTERS.errorMsg)
                        return@launch
                    }

                    // Decryption is the only action whose success returns a payload, the
                    // JSONObject produced by decryptData, to JavaScript.
                    val successCB = { json: JSONObject -> callbackContext.success(json) }
                    val failCB = { statusModel: CallbackStatusModel, msg: String ->
                        callbackContext.error(statusModel, msg)
                    }

                    BiometricPromptManager(pluginActivity).decryptData(inputData, successCB, failCB)
                }
            }
            else -> {
                // This branch answers at once on the calling thread, without launching a
                // coroutine, and echoes the unknown action in the message.
                callbackContext.error(CallbackStatus.NOT_DEFINED_ACTION, "Request Action: $action")
            }
        }
        /**
         * True is returned for every action, including unknown ones, so callers learn the outcome
         * only through the callback.
         */
        return true
    }
}
