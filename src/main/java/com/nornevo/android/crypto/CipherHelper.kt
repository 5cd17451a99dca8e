/*
 * Encrypts and decrypts strings kept in the app's default SharedPreferences with AES, using a
 * per-install key derived from a random serial. loadSerialKey reads the serial stored under
 * "pref_serial", or creates and stores it on first use. The serial is itself encrypted with
 * fixedKey, and the method hashes it together with fixedKey. createCipher then hashes
 * BooleanFlags.getKey() with that result and keeps 16 bytes as the AES key. Plaintext becomes
 * UTF-16 bytes before encryption and text again after, ciphertext is stored as unwrapped Base64,
 * and cipher failures give empty or null results rather than exceptions.
 */
package com.nornevo.android.crypto

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Base64
import com.nornevo.android.data.BooleanFlags
import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Arrays
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.SecretKeySpec

object CipherHelper {

    @JvmField
    val instance = this

    /**
     * Only hmacBase64 uses this; the encrypt and decrypt path works on UTF-16 char buffers
     * instead.
     */
    val charset: Charset = Charset.forName("UTF-8")

    /**
     * Passed alone to Cipher.getInstance, so the provider's default mode and padding for AES
     * apply.
     */
    private val cipherAlgorithm = "AES"

    private val digestAlgorithm = "SHA-1"

    /**
     * AES key size in bytes; createCipher cuts the 20-byte SHA-1 digest down to this length.
     */
    private val keyLength = 16
    /**
     * Number of random bytes in a newly generated serial.
     */
    private val serialLength = 24

    private val macAlgorithm = "HmacSHA1"

    // Fixed key that protects the stored serial.
    private val fixedKey = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00)

    /**
     * Reads each pair of bytes as one big-endian UTF-16 char, the inverse of charsToBytes. The
     * result is a view over the given array, and an odd trailing byte is dropped.
     */
    fun bytesToChars(bytes: ByteArray): CharSequence {
        val buffer = ByteBuffer.wrap(bytes)
        return buffer.asCharBuffer()
    }

    fun charsToBytes(chars: CharSequence): ByteArray {
        val charBuffer = CharBuffer.wrap(chars)
        // Each char takes two big-endian bytes, so the output is exactly twice the length: for
        // example, "ab" becomes 00 61 00 62.
        val byteBuffer = ByteBuffer.allocate(charBuffer.length * 2)
        while (charBuffer.hasRemaining()) {
            byteBuffer.putChar(charBuffer.get())
        }
        return byteBuffer.array()
    }

    /**
     * Derives the key, decrypts the Base64 text and turns the UTF-16 bytes back into a String. A
     * failed decryption gives no bytes, so the result is then an empty string.
     */
    fun decrypt(context: Context, text: String): String {
        val key: ByteArray = loadSerialKey(context)
        try {
            return bytesToChars(decryptBase64(text, key)).toString()
        } finally {
            // The key copy is zeroed even when decoding throws, for example on malformed Base64.
            Arrays.fill(key, 0.toByte())
        }
    }

    /**
     * Returns null when no cipher can be built, and an empty string when encryption itself fails.
     */
    fun encrypt(context: Context, text: CharSequence): String? {
        val key: ByteArray = loadSerialKey(context)
        try {
            return encryptToBase64(charsToBytes(text), key)
        } finally {
            Arrays.fill(key, 0.toByte())
        }
    }

    /**
     * Returns an empty array, not null, when no cipher can be built or the data fails block-size
     * or padding checks. Base64 decoding errors are not caught here and pass to the caller.
     */
    private fun decryptBase64(text: String, key: ByteArray): ByteArray {
        var bytes: ByteArray? = null

        try {
            val cipher: Cipher? = createCipher(key, Cipher.DECRYPT_MODE)
            if (cipher != null) {
                val encrypted = Base64.decode(text, Base64.NO_WRAP)

                try {
                    bytes = cipher.doFinal(encrypted)
                } finally {
                    // Wipes the decoded ciphertext whether or not doFinal succeeds.
                    Arrays.fill(encrypted, 0.toByte())
                }
            }
        } catch (e: IllegalBlockSizeException) {
        } catch (e: BadPaddingException) {
        }

        return (if (bytes != null) bytes else ByteArray(0))
    }

    private fun encryptToBase64(bytes: ByteArray, key: ByteArray): String? {
        // Starts as an empty string, so block-size or padding failures return "", while a missing
        // cipher returns null.
        var base64: String? = ""

        try {
            val cipher: Cipher? = createCipher(key, Cipher.ENCRYPT_MODE)
            if (cipher == null) {
                return null
            }
            val encrypted = cipher.doFinal(bytes)

            try {
                base64 = Base64.encodeToString(encrypted, Base64.NO_WRAP)
            } finally {
                // Only the ciphertext is wiped here; the plaintext array belongs to the caller.
                Arrays.fill(encrypted, 0.toByte())
            }
        } catch (e: IllegalBlockSizeException) {
        } catch (e: BadPaddingException) {
        }

        return base64
    }

    /**
     * The AES key is SHA-1 over BooleanFlags.getKey() followed by secretKey, so both must match at
     * encrypt and decrypt time. Returns null if SHA-1 or AES is unavailable or the key is
     * rejected.
     */
    private fun createCipher(secretKey: ByteArray, mode: Int): Cipher? {
        var cipher: Cipher? = null

        try {
            val appKey = BooleanFlags.getKey()
            val keyParts = concatBytes(appKey, secretKey)
            val hash: ByteArray? = sha1(keyParts)

            if (hash != null) {
                val key = ByteArray(keyLength)

                // SHA-1 digests are 20 bytes, so normally the else branch keeps the first 16; the
                // padding branch runs only for a shorter digest.
                if (hash.size < keyLength) {
                    System.arraycopy(hash, 0, key, 0, hash.size)
                    for (i in hash.size..keyLength - 1) {
                        key[i] = 0
                    }
                } else {
                    System.arraycopy(hash, 0, key, 0, keyLength)
                }

                Arrays.fill(hash, 0.toByte())
                val secret = SecretKeySpec(key, cipherAlgorithm)
                cipher = Cipher.getInstance(cipherAlgorithm)

                // init may throw InvalidKeyException, which resets the result to null.
                cipher!!.init(mode, secret)
            }
        } catch (e: NoSuchAlgorithmException) {
            cipher = null
        } catch (e: NoSuchPaddingException) {
            cipher = null
        } catch (e: InvalidKeyException) {
            cipher = null
        }

        return cipher
    }

    /**
     * Returns the SHA-1 of fixedKey followed by the raw serial. On first use it creates a 24-byte
     * serial, Base64-encodes it, encrypts it under fixedKey and commits it, so later calls derive
     * the same key.
     */
    private fun loadSerialKey(context: Context): ByteArray {
        var key: ByteArray
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        val encryptedSerial = settings.getString("pref_serial", "")!!
        if (encryptedSerial.length == 0) {
            // can't find stored serial in settings, generate and store a new one.
            val random = SecureRandom()
            val serialKey = ByteArray(serialLength)
            random.nextBytes(serialKey)
            val encodedSerial = Base64.encode(serialKey, Base64.NO_WRAP)
            val editor = settings.edit()
            // The serial is encrypted as its Base64 text bytes, which is why the else branch
            // Base64-decodes after decrypting.
            val newEncryptedSerial: String? = encryptToBase64(encodedSerial, fixedKey)
            editor.putString("pref_serial", newEncryptedSerial).commit()
            Arrays.fill(encodedSerial, 0.toByte())
            key = serialKey
        } else {
            // Stored serial: decrypt with fixedKey to get the Base64 text, then decode it to the
            // raw serial bytes.
            val encodedSerial = decryptBase64(encryptedSerial, fixedKey)
            key = Base64.decode(encodedSerial, Base64.NO_WRAP)
            Arrays.fill(encodedSerial, 0.toByte())
        }

        val keyParts = concatBytes(fixedKey, key)
        val hash = sha1(keyParts)

        // Wipes the raw serial and the concatenation; only the hash leaves this method.
        Arrays.fill(key, 0.toByte())
        Arrays.fill(keyParts, 0.toByte())

        // Falls back to fixedKey itself when SHA-1 is unavailable.
        return if (hash != null) hash else fixedKey
    }

    /**
     * Returns a new array holding a then b, leaving both inputs unchanged; for example, sizes 16
     * and 24 give 40.
     */
    private fun concatBytes(a: ByteArray, b: ByteArray): ByteArray {
        val concat = ByteArray(a.size + b.size)
        System.arraycopy(a, 0, concat, 0, a.size)
        System.arraycopy(b, 0, concat, a.size, b.size)

        return concat
    }

    /**
     * Reads the bytes as big-endian UTF-16 chars and keeps only the low byte of each, halving the
     * length. For example, 00 41 00 42 becomes 41 42, and chars above 0xFF lose their high byte.
     */
    private fun narrowUtf16(bytes: ByteArray): ByteArray {
        val charBuffer = ByteBuffer.wrap(bytes).asCharBuffer()
        val byteBuffer = ByteBuffer.allocate(charBuffer.length)

        while (charBuffer.hasRemaining()) {
            byteBuffer.put((charBuffer.get().toInt()).toByte())
        }

        return byteBuffer.array()
    }

    /**
     * Compares lengths first, then chars in order, and returns at the first mismatch.
     */
    fun equalsChars(a: CharSequence, b: CharSequence): Boolean {
        val aLength = a.length

        if (aLength != b.length) {
            return false
        } else {
            for (i in 0..aLength - 1) {
                if (a.get(i) != b.get(i)) {
                    return false
                }
            }
        }

        return true
    }

    fun encodeBase64(utf8: String): String {
        // In Kotlin, toByteArray() defaults to UTF-8, which matches the charset field.
        return Base64.encodeToString(utf8.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Returns the Base64 of the HMAC-SHA1 of data's UTF-8 bytes under secret. Gives an empty
     * string when the algorithm, key, state or encoding is rejected.
     */
    fun hmacBase64(data: String, secret: ByteArray): String {
        var hmac: String

        try {
            val signingKey = SecretKeySpec(secret, macAlgorithm)
            val mac = Mac.getInstance(macAlgorithm)
            mac.init(signingKey)
            val dataBytes = data.toByteArray(CipherHelper.charset)
            val rawHmac = mac.doFinal(dataBytes)
            try {
                hmac = Base64.encodeToString(rawHmac, Base64.NO_WRAP)
            } finally {
                // Raw MAC bytes are wiped once they have been encoded.
                Arrays.fill(rawHmac, 0.toByte())
            }
        } catch (e: NoSuchAlgorithmException) {
            hmac = ""
        } catch (e: IllegalStateException) {
            hmac = ""
        } catch (e: InvalidKeyException) {
            hmac = ""
        } catch (e: UnsupportedEncodingException) {
            hmac = ""
        }

        return hmac
    }

    /**
     * A missing or empty preference yields "" without loading the serial key; otherwise the stored
     * Base64 is decrypted.
     */
    fun readEncryptedSetting(context: Context, settingKey: String): String {

        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        val encryptedString = settings.getString(settingKey, null)
        var value: String
        if (encryptedString != null && encryptedString.length != 0) {
            value = CipherHelper.decrypt(context, encryptedString)
        } else {
            value = ""
        }
        return value
    }

    /**
     * Same lookup as readEncryptedSetting, but returns the decrypted UTF-16 bytes. With narrow
     * set, narrowUtf16 reduces each char to one byte.
     */
    fun readEncryptedBytes(context: Context, settingKey: String, narrow: Boolean):
            ByteArray {
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        val encrypted = settings.getString(settingKey, null)
        var bytes: ByteArray
        if (encrypted != null && encrypted.length != 0) {
            val key: ByteArray = loadSerialKey(context)

            try {
                bytes = decryptBase64(encrypted, key)
                if (narrow) {
                    bytes = narrowUtf16(bytes)
                }
            } finally {
                Arrays.fill(key, 0.toByte())
            }
        } else {
            bytes = ByteArray(0)
        }
        return bytes
    }

    /**
     * Returns the 20-byte digest, or null if SHA-1 is unavailable; callers treat null as a
     * fallback case.
     */
    fun sha1(bytes: ByteArray): ByteArray? {
        var hash: ByteArray? = null
        try {
            val digest = MessageDigest.getInstance(digestAlgorithm)
            hash = digest.digest(bytes)
        } catch (e: NoSuchAlgorithmException) {
        }
        return hash

    }

    /**
     * Stores "" for null or empty input instead of encrypting it, and readEncryptedSetting reads
     * that back as empty. StringUtils.hasLength is true only for non-null, non-empty values.
     */
    fun writeEncryptedSetting(context: Context, settingKey: String, value:
    CharSequence) {

        val settings: SharedPreferences
        try {
            settings = PreferenceManager.getDefaultSharedPreferences(context)
            if (!org.springframework.util.StringUtils.hasLength(value)) {
                settings.edit().putString(settingKey, "").commit()
            } else {
                settings.edit().putString(settingKey, CipherHelper.encrypt(context, value)).commit()
            }
        } catch (e: Exception) {
            // Any failure, including one during encryption, is printed and nothing is committed.
            e.printStackTrace()
        }
    }
}
