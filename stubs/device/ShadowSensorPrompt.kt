// Stand-in for a device: the biometric sensor. Robolectric's ShadowBiometricPrompt answers a
// successful authentication with a null CryptoObject; this shadow keeps the CryptoObject given to
// authenticate and delivers it with the success. Robolectric's own session and error path stay.
package stubs.device

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import org.robolectric.annotation.Filter
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.concurrent.Executor

@Implements(className = "android.hardware.biometrics.BiometricPrompt", minSdk = 30, isInAndroidSdk = false)
class ShadowSensorPrompt : ShadowBiometricPrompt() {
    @Filter(order = Filter.Order.AFTER)
    override fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
        super.authenticate(crypto, cancel, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = callback.onAuthenticationError(errorCode, errString)

            override fun onAuthenticationFailed() = callback.onAuthenticationFailed()

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = callback.onAuthenticationSucceeded(
                ReflectionHelpers.callConstructor(
                    BiometricPrompt.AuthenticationResult::class.java,
                    ClassParameter.from(BiometricPrompt.CryptoObject::class.java, crypto),
                    ClassParameter.from(Int::class.javaPrimitiveType, result.authenticationType)
                )
            )
        })
    }
}
