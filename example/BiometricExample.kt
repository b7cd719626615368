package example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.device.ShadowSensorPrompt
import java.io.File

/**
 * The start: reads calls from the file named by -Dcalls, one a line ("<action> <json>", with
 * " cancel" at the end where the user cancels the prompt), and prints each answer after its action.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSensorPrompt::class])
class BiometricExample {
    @Test
    fun run() {
        val host = Host()
        File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }.forEach { line ->
            val cancel = line.endsWith(" cancel")
            val action = line.substringBefore(' ')
            val rawArgs = line.removeSuffix(" cancel").substringAfter(' ', "{}")
            println("$action ${host.call(action, rawArgs, cancel)}")
        }
    }
}
