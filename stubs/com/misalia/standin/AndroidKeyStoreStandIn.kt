// Stands in for the phone's Android Keystore: Robolectric's JVM has no "AndroidKeyStore" JCA
// provider, so this one, under that name, keeps the keys it generates in memory. SecureStore asks
// for it by name exactly as on a phone.
package com.misalia.standin

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"

    /** Generated keys by their KeyGenParameterSpec alias. */
    private val keys = ConcurrentHashMap<String, SecretKey>()

    /**
     * Installs the provider; repeat calls leave it as it is. One left by another Robolectric
     * sandbox (another class loader) is replaced, since it knows another KeyGenParameterSpec class.
     */
    @Synchronized
    fun register() {
        if (Security.getProvider(NAME)?.javaClass == StandInProvider::class.java) return
        Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    private class StandInProvider : Provider(NAME, "1.0", "In-memory stand-in for the Android Keystore") {
        init {
            putService(Service(this, "KeyStore", NAME) { Store() })
            putService(Service(this, "KeyGenerator", "AES") { AesGenerator() })
        }
    }

    private class Service(provider: Provider, type: String, algorithm: String, private val make: () -> Any) :
        Provider.Service(provider, type, algorithm, AndroidKeyStoreStandIn::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    /** Makes an AES key as the spec asks and keeps it under the spec's alias. */
    private class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec gerekli")
        }

        override fun engineInit(random: SecureRandom?) = throw InvalidAlgorithmParameterException("KeyGenParameterSpec gerekli")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("KeyGenParameterSpec gerekli")

        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("KeyGenerator başlatılmadı")
            // The spec's key size is -1 when none was set.
            val bytes = ByteArray((if (s.keySize > 0) s.keySize else 256) / 8).also { SecureRandom().nextBytes(it) }
            return SecretKeySpec(bytes, "AES").also { keys[s.keystoreAlias] = it }
        }
    }

    /** The key store view of [keys]: only loading and reading keys are used. */
    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String?, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String?): Boolean = unused()
        override fun engineIsKeyEntry(alias: String?): Boolean = unused()
        override fun engineAliases(): Enumeration<String> = unused()
        override fun engineSize(): Int = unused()
        override fun engineIsCertificateEntry(alias: String?): Boolean = unused()
        override fun engineGetCertificate(alias: String?): Certificate = unused()
        override fun engineGetCertificateChain(alias: String?): Array<Certificate> = unused()
        override fun engineGetCertificateAlias(cert: Certificate?): String = unused()
        override fun engineGetCreationDate(alias: String?): Date = unused()
        override fun engineDeleteEntry(alias: String?): Unit = unused()
        override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?): Unit = unused()
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?): Unit = unused()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?): Unit = unused()
        override fun engineStore(stream: OutputStream?, password: CharArray?): Unit = unused()

        private fun unused(): Nothing = throw UnsupportedOperationException("Gary bu anahtar deposu çağrısını kullanmaz")
    }
}
