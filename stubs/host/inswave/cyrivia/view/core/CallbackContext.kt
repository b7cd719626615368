// Stand-in for the host program's answer channel to the web page, which is not here: only the
// members that the plug-in uses. Each answer is handed, as one line, to whoever created the
// context: "success", "success <json>" or "error <code> <message>".
package inswave.cyrivia.view.core

import org.json.JSONObject

class CallbackContext(private val answer: (String) -> Unit) {
    fun success() = answer("success")

    fun success(json: JSONObject) = answer("success $json")

    fun error(status: CallbackStatus) = error(status.statusModel, status.name)

    fun error(status: CallbackStatus, msg: String?) = error(status.statusModel, msg)

    fun error(statusModel: CallbackStatusModel, msg: String?) = answer("error ${statusModel.code} $msg")
}

enum class CallbackMsg { Fail }

data class CallbackStatusModel(val code: Int, val msg: CallbackMsg)

// The host's own codes are not known; these are the stand-in's.
enum class CallbackStatus(val statusModel: CallbackStatusModel) {
    INVALID_PARAM(CallbackStatusModel(1001, CallbackMsg.Fail)),
    EXCEPTION(CallbackStatusModel(1002, CallbackMsg.Fail)),
    UNKNOWN(CallbackStatusModel(1003, CallbackMsg.Fail)),
    NOT_DEFINED_ACTION(CallbackStatusModel(1004, CallbackMsg.Fail))
}
