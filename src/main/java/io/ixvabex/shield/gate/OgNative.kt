/*
 * Thin wrappers over the JCA: sha256 hashes in one shot, and seal and open run one crypt routine
 * in encrypt or decrypt mode. Each call builds its own Cipher, so no cipher state is shared. A
 * wrong key length, a bad nonce or a failed tag comes back as null rather than an exception.
 */
package io.ixvabex.shield.gate

import java.security.GeneralSecurityException
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Gate 帧的加解密：AES-256-GCM（32 字节密钥、12 字节 nonce、128 位 tag）和 SHA-256。
 */
object OgNative {
    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    fun seal(key: ByteArray, nonce: ByteArray, plain: ByteArray): ByteArray? = crypt(Cipher.ENCRYPT_MODE, key, nonce, plain)

    /** 认证不过时返回 null */
    fun open(key: ByteArray, nonce: ByteArray, sealed: ByteArray): ByteArray? = crypt(Cipher.DECRYPT_MODE, key, nonce, sealed)

    private fun crypt(mode: Int, key: ByteArray, nonce: ByteArray, data: ByteArray): ByteArray? = try {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        // When encrypting, the output is the ciphertext followed by the 16-byte tag, so sealed
        // data is 16 bytes longer than the plain input.
        c.doFinal(data)
    } catch (_: GeneralSecurityException) {
        null
    } catch (_: IllegalArgumentException) {
        null
    }
}
