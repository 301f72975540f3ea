package com.evrelor.extrafm.services.util

import android.util.Base64

import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Reversible encryption of the password kept in the database, so the stored user can log in again
 * when the app starts: AES/CBC with a key derived by PBKDF2, a fresh IV for each value, stored in
 * front of the cipher text, all Base64 encoded.
 */
object Crypto {

    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    /**
     * The AES block size in bytes. The first 16 bytes of every stored value are its IV.
     */
    private const val IV_SIZE = 16

    /**
     * Derived once per process with PBKDF2: 1000 rounds, 128 bits, so AES-128. The inputs are the
     * same on every run, so values stored earlier still decrypt.
     */
    private val mKey by lazy {
        val spec = PBEKeySpec("extra.fm.user.store".toCharArray(), "extra.fm.salt".toByteArray(Charsets.UTF_8), 1000, 128)
        SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded, "AES")
    }

    fun encrypt(plainText: String): String {
        // A new random IV on each call, so the same password encrypts to a different string each
        // time.
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, mKey, IvParameterSpec(iv))
        // The layout is IV plus cipher text, Base64 without line breaks. For example, a 5-byte
        // password pads to one 16-byte block, giving 32 bytes and 44 characters.
        return Base64.encodeToString(iv + cipher.doFinal(plainText.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    fun decrypt(encrypted: String): String {
        val bytes = Base64.decode(encrypted, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, mKey, IvParameterSpec(bytes, 0, IV_SIZE))
        // Input shorter than 16 bytes, or not made by encrypt, throws instead of returning a
        // string.
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
    }
}
