/*
 * X509TrustManager that skips CA chain validation and compares only the SHA-256 of the leaf
 * certificate's encoded public key with the 32-byte pin. A mismatch, an empty chain or a
 * client-certificate request throws CertificateException, which aborts the TLS handshake.
 */
package io.ixvabex.shield.gate

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * 只认叶子证书公钥（SPKI）的 SHA-256 等于 pin 的服务器。
 */
class PinTrustManager(private val pin: ByteArray) : X509TrustManager {

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        throw CertificateException("client certificates are not accepted")
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        val leaf = chain.firstOrNull() ?: throw CertificateException("no server certificate")
        if (!OgNative.sha256(leaf.publicKey.encoded).contentEquals(pin)) throw CertificateException("gate pin mismatch")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
}
