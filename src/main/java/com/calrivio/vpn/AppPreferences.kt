/*
 * Persists app settings, sign-in state and chat identity in the default SharedPreferences, and
 * uses an AES-GCM key in the Android Keystore to protect the chat credential and two stored
 * passwords. Chat data is kept under separate keys for each signed-in user id and for the guest,
 * so each user's state stays apart. ensureDeviceRegisteredAndConnected ties the chat pieces
 * together under a Mutex: it loads or creates a credential (saving one sets the
 * pending-registration flag), reads the stored UUID and device id, decides whether to register,
 * calls ApiService and stores the returned id. Writes use apply(), so they take effect in memory
 * at once and reach disk asynchronously.
 */
package com.calrivio.vpn

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Apart from the two Mutex fields the object holds no state: each accessor fetches the default
 * SharedPreferences from the Context it is given, so any Context of the app reaches the same
 * store.
 */
object AppPreferences {
    private const val KEY_TOKEN = "auth_token"
    private const val KEY_USER_PROFILE = "user_profile_json"
    private const val KEY_IS_LOGGED_IN = "is_logged_in"
    private const val KEY_THEME = "selected_theme"
    /**
     * Themes are stored and compared as these exact strings, so changing a constant leaves themes
     * saved earlier unmatched; getTheme returns THEME_DARK when nothing is stored.
     */
    const val THEME_DARK = "تاریک"
    const val THEME_LIGHT = "روشن"
    const val THEME_AUTO = "خودکار"

    /**
     * setSessionTerminated(false) also removes the force-logout reason, so resetting the flag
     * clears both keys.
     */
    private const val KEY_SESSION_TERMINATED = "session_terminated"
    private const val KEY_FORCE_LOGOUT_REASON = "force_logout_reason"

    /**
     * These are the reason values defined for setForceLogoutReason, which still accepts any
     * string.
     */
    const val REASON_MAX_DEVICES = "max_devices"
    const val REASON_INACTIVE = "inactive"
    const val REASON_EXPIRED = "expired"
    const val REASON_UNAUTHORIZED = "unauthorized"

    private const val KEY_SECURITY_METHOD = "security_method" // none, password, fingerprint, face
    /**
     * Holds a value that starts with the ks1: prefix once setAppPassword has written it or
     * getAppPassword has re-encrypted a plain value on read.
     */
    private const val KEY_APP_PASSWORD = "app_password"

    const val SECURITY_NONE = "none"
    const val SECURITY_PASSWORD = "password"
    const val SECURITY_FINGERPRINT = "fingerprint"
    const val SECURITY_FACE = "face"



    private const val KEY_REMEMBER_ME = "remember_me"

    /* ==================== CHAT IDENTITY & PRIVACY SECTION ==================== */

    private const val KEY_GUEST_UUID_V1 = "chat_guest_uuid_v1"
    /**
     * Guest keys are fixed strings. The matching user keys are built by the getUser*Key helpers
     * with the user id appended; for example, user 42's unread count lives under
     * chat_user_unread_count_42.
     */
    private const val KEY_GUEST_DEVICE_ID_LONG_V1 = "chat_guest_device_id_long_v1"
    private const val KEY_GUEST_CREDENTIAL_ENCRYPTED_V1 = "chat_guest_credential_encrypted_v1"
    private const val KEY_GUEST_UNREAD_COUNT_V1 = "chat_guest_unread_count_v1"
    private const val KEY_GUEST_LAST_HANDLED_MSG_ID_LONG_V1 = "chat_guest_last_handled_msg_id_long_v1"
    private const val KEY_GUEST_PENDING_REGISTRATION_V1 = "chat_guest_pending_registration_v1"
    private const val KEY_GUEST_LEGACY_LINK_MIGRATED_V1 = "chat_guest_legacy_link_migrated_v1"
    private const val KEY_GUEST_SYNCED_ANDROID_ID_V1 = "chat_guest_synced_android_id_v1"

    /**
     * Creates a random UUID on the first call and stores it, so later calls return the same value.
     * A blank stored value is also replaced with a new one.
     */
    fun getChatGuestUuid(context: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        var uuid = prefs.getString(KEY_GUEST_UUID_V1, null)
        if (uuid.isNullOrBlank()) {
            uuid = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_GUEST_UUID_V1, uuid).apply()
        }
        return uuid
    }

    // Keep user device ID strictly separate on save/read
    fun saveUserChatDeviceId(context: Context, userId: Int, deviceId: Long) {
        require(userId > 0) { "userId must be a positive integer" }
        // Ids must be positive because -1L is what the getter returns when nothing is stored.
        // ensureDeviceRegisteredAndConnected treats any value <= 0 as "no device yet".
        require(deviceId > 0) { "deviceId must be positive, -1L is sentinel" }
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putLong(getUserDeviceIdKey(userId), deviceId).apply()
    }

    /**
     * Returns -1L when this user has no stored device id. A non-positive userId throws
     * IllegalArgumentException instead of returning that sentinel.
     */
    fun getUserChatDeviceId(context: Context, userId: Int): Long {
        require(userId > 0) { "userId must be a positive integer" }
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getLong(getUserDeviceIdKey(userId), -1L)
    }

    // Guest device ID
    fun saveGuestChatDeviceId(context: Context, deviceId: Long) {
        require(deviceId > 0) { "deviceId must be positive, -1L is sentinel" }
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putLong(KEY_GUEST_DEVICE_ID_LONG_V1, deviceId).apply()
    }

    /**
     * Returns -1L until saveGuestChatDeviceId has stored a positive id.
     */
    fun getGuestChatDeviceId(context: Context): Long {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getLong(KEY_GUEST_DEVICE_ID_LONG_V1, -1L)
    }

    /**
     * Records the Android ID used by the last successful guest registration, so
     * isGuestDeviceIdSynced can detect a later change of ID.
     */
    fun saveGuestSyncedAndroidId(context: Context, androidId: String) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putString(KEY_GUEST_SYNCED_ANDROID_ID_V1, androidId).apply()
    }

    /**
     * False when no ID was ever synced and false when the Android ID has changed since; either
     * case makes the guest path in ensureDeviceRegisteredAndConnected register again.
     */
    fun isGuestDeviceIdSynced(context: Context, currentAndroidId: String): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val syncedId = prefs.getString(KEY_GUEST_SYNCED_ANDROID_ID_V1, null)
        return syncedId != null && syncedId == currentAndroidId
    }

    /**
     * Defaults to false. The registration flow sets it to true only after a successful guest
     * registration with a 16-hex Android ID.
     */
    fun isGuestLegacyLinkMigrated(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getBoolean(KEY_GUEST_LEGACY_LINK_MIGRATED_V1, false)
    }

    fun setGuestLegacyLinkMigrated(context: Context, migrated: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putBoolean(KEY_GUEST_LEGACY_LINK_MIGRATED_V1, migrated).apply()
    }

    /**
     * USER mode requires a positive userId and throws otherwise, while GUEST ignores userId.
     * saveChatCredential sets the flag to true, and a successful registration clears it.
     */
    fun setPendingRegistration(context: Context, mode: ChatMode, pending: Boolean, userId: Int? = null) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val key = when (mode) {
            ChatMode.USER -> {
                require(userId != null && userId > 0) { "userId must be a positive integer for USER mode" }
                getUserPendingRegistrationKey(userId)
            }
            ChatMode.GUEST -> KEY_GUEST_PENDING_REGISTRATION_V1
        }
        prefs.edit().putBoolean(key, pending).apply()
    }

    /**
     * Unlike the setter, an invalid USER id returns false instead of throwing.
     */
    fun isPendingRegistration(context: Context, mode: ChatMode, userId: Int? = null): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val key = when (mode) {
            ChatMode.USER -> {
                if (userId == null || userId <= 0) return false
                getUserPendingRegistrationKey(userId)
            }
            ChatMode.GUEST -> KEY_GUEST_PENDING_REGISTRATION_V1
        }
        return prefs.getBoolean(key, false)
    }

    // Boolean-flag overloads
    fun setPendingRegistration(context: Context, isUser: Boolean, pending: Boolean, userId: Int? = null) {
        val mode = if (isUser) ChatMode.USER else ChatMode.GUEST
        setPendingRegistration(context, mode, pending, userId)
    }

    fun isPendingRegistration(context: Context, isUser: Boolean, userId: Int? = null): Boolean {
        val mode = if (isUser) ChatMode.USER else ChatMode.GUEST
        return isPendingRegistration(context, mode, userId)
    }

    fun saveUserUnreadCount(context: Context, userId: Int, count: Int) {
        require(userId > 0) { "userId must be a positive integer" }
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Negative counts are clamped, so -3 is stored as 0.
        prefs.edit().putInt(getUserUnreadKey(userId), count.coerceAtLeast(0)).apply()
    }

    /**
     * Returns 0 when no count has been saved.
     */
    fun getUserUnreadCount(context: Context, userId: Int): Int {
        require(userId > 0) { "userId must be a positive integer" }
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getInt(getUserUnreadKey(userId), 0)
    }

    /**
     * Clamps negatives to 0 like the user variant, under the single guest key.
     */
    fun saveGuestUnreadCount(context: Context, count: Int) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putInt(KEY_GUEST_UNREAD_COUNT_V1, count.coerceAtLeast(0)).apply()
    }

    fun getGuestUnreadCount(context: Context): Int {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getInt(KEY_GUEST_UNREAD_COUNT_V1, 0)
    }

    /**
     * Stored as given, with no clamping; the getter returns -1L when nothing is stored.
     */
    fun saveUserLastHandledMessageId(context: Context, userId: Int, messageId: Long) {
        require(userId > 0) { "userId must be a positive integer" }
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putLong(getUserLastMsgIdKey(userId), messageId).apply()
    }

    fun getUserLastHandledMessageId(context: Context, userId: Int): Long {
        require(userId > 0) { "userId must be a positive integer" }
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getLong(getUserLastMsgIdKey(userId), -1L)
    }

    /**
     * Guest counterpart of the user message-id store; it shares the -1L "unset" value that
     * getLastHandledMessageId uses to decide on its fallback.
     */
    fun saveGuestLastHandledMessageId(context: Context, messageId: Long) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putLong(KEY_GUEST_LAST_HANDLED_MSG_ID_LONG_V1, messageId).apply()
    }

    fun getGuestLastHandledMessageId(context: Context): Long {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getLong(KEY_GUEST_LAST_HANDLED_MSG_ID_LONG_V1, -1L)
    }

    // Delivered-message deduplication
    private val deliveredMutex = Mutex()
    /**
     * The lock is handed out but not used here. isMessageDelivered and markMessageDelivered do not
     * take it, so a caller that needs check-then-mark to act as one step must hold it around both
     * calls.
     */
    fun getDeliveredMutex(): Mutex = deliveredMutex

    /**
     * Returns null for a user call without a positive id, which makes the check report "not
     * delivered" and the mark do nothing. Example: user 7 and message 15 give
     * delivered_msg_user_7_15, while a guest message 15 gives delivered_msg_guest_15. Each marked
     * message adds one boolean key, and no method in this object removes these keys.
     */
    private fun getDeliveredKey(isUser: Boolean, userId: Int?, messageId: Int): String? {
        return if (isUser) {
            if (userId != null && userId > 0) "delivered_msg_user_${userId}_${messageId}" else null
        } else {
            "delivered_msg_guest_${messageId}"
        }
    }

    /**
     * False for a message that was never marked and for a user call with no valid userId.
     */
    fun isMessageDelivered(context: Context, isUser: Boolean, userId: Int?, messageId: Int): Boolean {
        val key = getDeliveredKey(isUser, userId, messageId) ?: return false
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getBoolean(key, false)
    }

    fun markMessageDelivered(context: Context, isUser: Boolean, userId: Int?, messageId: Int) {
        val key = getDeliveredKey(isUser, userId, messageId) ?: return
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putBoolean(key, true).apply()
    }

    /**
     * Decryption treats the first 12 bytes of each stored blob as the IV, which is the IV length
     * the cipher generates for GCM. The remaining bytes are the ciphertext with its 128-bit tag
     * appended.
     */
    private const val GCM_TAG_LENGTH_BITS = 128
    private const val GCM_IV_LENGTH_BYTES = 12
    private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
    private const val AES_TRANSFORMATION = "AES/GCM/NoPadding"
    /**
     * Credentials must be exactly 64 hex characters, which is 32 random bytes from
     * generate64HexCredential at two digits each. Upper-case digits also match.
     */
    private val HEX_64_REGEX = Regex("^[0-9a-fA-F]{64}$")

    private fun getUserUuidKey(userId: Int) = "chat_user_uuid_$userId"
    private fun getUserDeviceIdKey(userId: Int) = "chat_user_device_id_long_$userId"
    private fun getUserCredentialKey(userId: Int) = "chat_user_credential_encrypted_$userId"
    private fun getUserUnreadKey(userId: Int) = "chat_user_unread_count_$userId"
    private fun getUserLastMsgIdKey(userId: Int) = "chat_user_last_handled_msg_id_long_$userId"
    private fun getUserPendingRegistrationKey(userId: Int) = "chat_user_pending_registration_$userId"

    /**
     * Each user has its own Keystore alias and all guest data shares one. Deleting one user's key
     * makes only that user's stored credential unreadable.
     */
    private fun getKeyAlias(mode: ChatMode, userId: Int? = null): String {
        return when (mode) {
            ChatMode.USER -> {
                require(userId != null && userId > 0) { "userId must be a positive integer for USER mode" }
                "HefaVpn_ChatKey_User_$userId"
            }
            ChatMode.GUEST -> "HefaVpn_ChatKey_Guest"
        }
    }

    /**
     * The AAD is authenticated but not stored, so decryption must rebuild the identical string. A
     * blob read with a different mode or user id fails the tag check and comes back as
     * AuthTagMismatch.
     */
    private fun getAadString(mode: ChatMode, userId: Int? = null): String {
        return when (mode) {
            ChatMode.USER -> {
                require(userId != null && userId > 0) { "userId must be a positive integer for USER mode" }
                "schema_v1:mode_USER:user_$userId"
            }
            ChatMode.GUEST -> "schema_v1:mode_GUEST:guest_session"
        }
    }

    /**
     * Reuses the key already stored under this alias, or else generates a 256-bit AES key in the
     * Android Keystore, limited to GCM with no padding. Callers get only a key handle. An entry
     * under the alias that is not a SecretKey makes the cast throw.
     */
    private fun getOrCreateSecretKey(alias: String): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER)
        // load(null) is required before any lookup on the Android Keystore, which takes no stream
        // or password.
        keyStore.load(null)
        keyStore.getKey(alias, null)?.let {
            return it as SecretKey
        }
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    /**
     * Asks the Keystore, through KeyInfo, whether an existing key lives in secure hardware. A
     * missing key, an invalid USER id (the require throws) and any lookup error all return false,
     * so false does not tell "no key" apart from "key not in secure hardware".
     */
    fun isChatKeyHardwareBacked(mode: ChatMode, userId: Int? = null): Boolean {
        return try {
            val alias = getKeyAlias(mode, userId)
            val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER)
            keyStore.load(null)
            val key = keyStore.getKey(alias, null) as? SecretKey ?: return false
            val factory = SecretKeyFactory.getInstance(key.algorithm, KEYSTORE_PROVIDER)
            val keyInfo = factory.getKeySpec(key, KeyInfo::class.java) as KeyInfo
            keyInfo.isInsideSecureHardware
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Checks the format first, so a malformed credential never reaches the Keystore. The cipher
     * picks a fresh random IV, and Base64(IV + ciphertext + tag) is stored under the mode's key.
     * Success also sets the pending-registration flag, so the next registration run sends the new
     * secret. Any exception, including one from an invalid USER id, is logged by class name only
     * and returns false.
     */
    fun saveChatCredential(context: Context, mode: ChatMode, credential: String, userId: Int? = null): Boolean {
        if (!HEX_64_REGEX.matches(credential)) {
            Log.e("AppPreferences", "Failed to save chat credential: Input is not a valid 64-character hex string")
            return false
        }
        return try {
            val alias = getKeyAlias(mode, userId)
            val secretKey = getOrCreateSecretKey(alias)
            val cipher = Cipher.getInstance(AES_TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            // AAD must be supplied before doFinal. getChatCredential supplies the same string at
            // the same point.
            cipher.updateAAD(getAadString(mode, userId).toByteArray(Charsets.UTF_8))
            
            // The IV can be read only after init, because the cipher generates it there.
            val iv = cipher.iv
            val ciphertext = cipher.doFinal(credential.toByteArray(Charsets.UTF_8))
            // For a 64-character credential this is a 12-byte IV, 64 bytes of ciphertext and a
            // 16-byte tag, 92 bytes in all, which Base64 turns into 124 characters.
            val combined = ByteArray(iv.size + ciphertext.size)
            System.arraycopy(iv, 0, combined, 0, iv.size)
            System.arraycopy(ciphertext, 0, combined, iv.size, ciphertext.size)
            val base64 = Base64.encodeToString(combined, Base64.NO_WRAP)
            
            val prefKey = when (mode) {
                ChatMode.USER -> {
                    // getKeyAlias has already thrown for a bad USER id; this require lets the
                    // compiler treat userId as non-null.
                    require(userId != null && userId > 0)
                    getUserCredentialKey(userId)
                }
                ChatMode.GUEST -> KEY_GUEST_CREDENTIAL_ENCRYPTED_V1
            }
            
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(prefKey, base64)
                .apply()
                
            setPendingRegistration(context, mode, true, userId)
            true
        } catch (e: Exception) {
            Log.e("AppPreferences", "Failed to save chat credential: ${e.javaClass.simpleName}")
            false
        }
    }

    /**
     * Maps each outcome to its own CredentialResult so callers can decide whether to regenerate:
     * NotFound when nothing is stored, KeyMissing when the alias is gone, CorruptedData for a bad
     * userId, Base64, length or decrypted format, KeyInvalidated and AuthTagMismatch for those
     * cipher errors, and Error for anything else. No failure path deletes the stored blob.
     */
    fun getChatCredential(context: Context, mode: ChatMode, userId: Int? = null): CredentialResult {
        val prefKey = when (mode) {
            ChatMode.USER -> {
                // An invalid USER id is reported as corrupted data instead of being thrown.
                if (userId == null || userId <= 0) return CredentialResult.CorruptedData("Invalid or non-positive userId")
                getUserCredentialKey(userId)
            }
            ChatMode.GUEST -> KEY_GUEST_CREDENTIAL_ENCRYPTED_V1
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // NotFound is decided before the Keystore is touched.
        val base64 = prefs.getString(prefKey, null) ?: return CredentialResult.NotFound
        
        return try {
            val alias = getKeyAlias(mode, userId)
            val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER)
            keyStore.load(null)
            
            // Never creates a key on read, because a new key could not decrypt an existing blob.
            val secretKey = keyStore.getKey(alias, null) as? SecretKey
                ?: return CredentialResult.KeyMissing
                
            val combined = try {
                Base64.decode(base64, Base64.NO_WRAP)
            } catch (e: IllegalArgumentException) {
                return CredentialResult.CorruptedData("Base64 decoding failed")
            }
            
            // A blob of 12 bytes or fewer holds no ciphertext at all, so it is rejected before the
            // cipher runs.
            if (combined.size <= GCM_IV_LENGTH_BYTES) {
                return CredentialResult.CorruptedData("Combined ciphertext length too short")
            }
            
            val iv = ByteArray(GCM_IV_LENGTH_BYTES)
            val ciphertext = ByteArray(combined.size - GCM_IV_LENGTH_BYTES)
            System.arraycopy(combined, 0, iv, 0, iv.size)
            System.arraycopy(combined, iv.size, ciphertext, 0, ciphertext.size)
            
            val cipher = Cipher.getInstance(AES_TRANSFORMATION)
            val spec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
            // The cipher must use the stored IV and the same 128-bit tag length that was used when
            // writing.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
            cipher.updateAAD(getAadString(mode, userId).toByteArray(Charsets.UTF_8))
            
            // doFinal checks the GCM tag over both ciphertext and AAD, so a changed byte or a
            // different AAD throws AEADBadTagException.
            val decryptedBytes = cipher.doFinal(ciphertext)
            val decryptedCredential = String(decryptedBytes, Charsets.UTF_8)
            
            // The format is checked again after decryption, so Success is returned only for a
            // value shaped like a saved credential.
            if (!HEX_64_REGEX.matches(decryptedCredential)) {
                CredentialResult.CorruptedData("Decrypted credential format invalid (not 64 hex chars)")
            } else {
                CredentialResult.Success(decryptedCredential)
            }
        } catch (e: KeyPermanentlyInvalidatedException) {
            CredentialResult.KeyInvalidated
        } catch (e: AEADBadTagException) {
            CredentialResult.AuthTagMismatch
        } catch (e: KeyStoreException) {
            CredentialResult.Error(e)
        } catch (e: Exception) {
            CredentialResult.Error(e)
        }
    }

    /**
     * Same create-once-and-store rule as getChatGuestUuid, but keyed per user; a non-positive id
     * throws.
     */
    fun getChatUserUuid(context: Context, userId: Int): String {
        require(userId > 0) { "userId must be a positive integer" }
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val key = getUserUuidKey(userId)
        var uuid = prefs.getString(key, null)
        if (uuid.isNullOrBlank()) {
            uuid = UUID.randomUUID().toString()
            prefs.edit().putString(key, uuid).apply()
        }
        return uuid
    }

    /**
     * Formats 32 SecureRandom bytes as two lower-case hex digits each, giving exactly 64
     * characters. %02x prints a negative Byte as its unsigned value, so byte -1 becomes ff.
     */
    private fun generate64HexCredential(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Serializes whole registration runs so that two callers cannot each generate, save and
     * register a different credential at the same time. kotlinx Mutex is not reentrant, so a
     * caller that already holds it must not call ensureDeviceRegisteredAndConnected.
     */
    private val registrationMutex = Mutex()
    fun getRegistrationMutex(): Mutex = registrationMutex

    /**
     * Returns the positive chat device id to use, or -1L on any failure. A failed registration
     * never throws out of this method, but cancellation is rethrown. The steps must run in order:
     * a credential regenerated in step 1 sets the pending flag, and step 3 reads that flag to
     * force registration.
     */
    suspend fun ensureDeviceRegisteredAndConnected(
        context: Context,
        isUser: Boolean,
        userId: Int?,
        apiService: ApiService
    ): Long {
        return registrationMutex.withLock {
            val mode = if (isUser) ChatMode.USER else ChatMode.GUEST
            var credential = ""
            var hasCredential = false
            var chatUserUuid = ""
            var deviceId = -1L

            // 1. Load or generate credential
            when (val result = getChatCredential(context, mode, userId)) {
                is CredentialResult.Success -> {
                    credential = result.credential
                    hasCredential = true
                }
                else -> {
                    // Any result other than Success, including a corrupted blob or an invalidated
                    // key, replaces the credential with a new random one and leaves hasCredential
                    // false, which forces registration below.
                    credential = generate64HexCredential()
                    val saved = saveChatCredential(context, mode, credential, userId)
                    // If even the new credential cannot be saved, nothing is registered.
                    if (!saved) return@withLock -1L
                }
            }

            // 2. Load or generate chat user/guest UUID and stored device ID
            if (isUser) {
                // Also lets the compiler treat userId as non-null for the two getters below.
                if (userId == null || userId <= 0) return@withLock -1L
                chatUserUuid = getChatUserUuid(context, userId)
                deviceId = getUserChatDeviceId(context, userId)
            } else {
                chatUserUuid = getChatGuestUuid(context)
                deviceId = getGuestChatDeviceId(context)
            }

            // 3. Check force re-registration fallbacks
            val pendingRegistration = isPendingRegistration(context, mode, userId)
            // This is ANDROID_ID, or the literal unknown_id when the platform returns null.
            val currentAndroidId = getDeviceId(context)

            // Legacy-format Android ID: exactly 16 hex characters
            val isLegacyAndroidIdHex = Regex("^[0-9a-fA-F]{16}$").matches(currentAndroidId)
            // The migration flag is a single global key rather than one per user. It is read in
            // both modes, but only the guest decision uses it.
            val linkAlreadyMigrated = isGuestLegacyLinkMigrated(context)

            // Example: a 16-hex ID with the flag still false makes migrationRequired true and
            // forces one guest registration. Once that succeeds the flag is set, and later runs
            // skip this.
            val migrationRequired = !linkAlreadyMigrated && isLegacyAndroidIdHex

            val needRegistration = if (isUser) {
                // A user registers again when the credential was just created, no positive device
                // id is stored, or the pending flag is set. The Android ID plays no part in this
                // decision.
                !hasCredential || deviceId <= 0L || pendingRegistration
            } else {
                // Guest device ID is considered synced if it matches current cached synced ID
                val synced = hasCredential && 
                             deviceId > 0L && 
                             isGuestDeviceIdSynced(context, currentAndroidId) && 
                             !pendingRegistration && 
                             !migrationRequired
                // All five conditions must hold for the guest to skip registration. For example, a
                // changed Android ID alone makes isGuestDeviceIdSynced false and forces a new
                // registration.
                !synced
            }

            // 4. Register if needed
            if (needRegistration) {
                // Early returns inside this try exit the withLock block with -1L, and the lock is
                // released as the block ends.
                try {
                    if (isUser) {
                        if (userId == null || userId <= 0) return@withLock -1L
                        val token = getToken(context)
                        // A user registration needs a stored auth token; a blank token stops the
                        // run before any request is sent.
                        if (token.isBlank()) return@withLock -1L

                        // Arguments are positional, in the order of the constructor's parameters.
                        // The credential is also passed to the call separately from the body.
                        val request = ChatUserDeviceRegisterRequest(
                            currentAndroidId,
                            chatUserUuid,
                            credential,
                            Build.MODEL,
                            "android"
                        )
                        val response = apiService.registerUserChatDevice(
                            "Bearer $token",
                            credential,
                            request
                        )
                        // Both the HTTP status and the body's success flag must hold, so a 2xx
                        // response with success false or with a null body counts as failure.
                        if (response.isSuccessful && response.body()?.success == true) {
                            val newDeviceId = response.body()?.deviceId ?: -1L
                            // A missing or non-positive id counts as failure and leaves the
                            // pending flag set, so the next call tries again.
                            if (newDeviceId > 0L) {
                                saveUserChatDeviceId(context, userId, newDeviceId)
                                // Clear pending flag
                                setPendingRegistration(context, ChatMode.USER, false, userId)
                                deviceId = newDeviceId
                            } else {
                                return@withLock -1L
                            }
                        } else {
                            return@withLock -1L
                        }
                    } else {
                        // Guest registration
                        val request = ChatGuestDeviceRegisterRequest(
                            currentAndroidId,
                            chatUserUuid,
                            credential,
                            Build.MODEL,
                            "android"
                        )
                        // Guest registration sends only the credential and the request, with no
                        // bearer token.
                        val response = apiService.registerGuestChatDevice(
                            credential,
                            request
                        )
                        if (response.isSuccessful && response.body()?.success == true) {
                            // Guest registration only completes for a 16-hex Android ID
                            if (isLegacyAndroidIdHex) {
                                val newDeviceId = response.body()?.deviceId ?: -1L
                                if (newDeviceId > 0L) {
                                    // An existing positive guest id is kept, and the response's id
                                    // only fills an empty slot. Example: a stored 17 and a
                                    // response of 40 keep 17, while a stored -1 and a response of
                                    // 40 save 40.
                                    if (deviceId <= 0L) {
                                        saveGuestChatDeviceId(context, newDeviceId)
                                        deviceId = newDeviceId
                                    }
                                    // These three writes mark the guest as synced for this Android
                                    // ID, clear the pending flag and record the migration.
                                    // Together they let the next call skip registration.
                                    saveGuestSyncedAndroidId(context, currentAndroidId)
                                    setPendingRegistration(context, ChatMode.GUEST, false)
                                    setGuestLegacyLinkMigrated(context, true)
                                } else {
                                    return@withLock -1L
                                }
                            } else {
                                return@withLock -1L
                            }
                        } else {
                            return@withLock -1L
                        }
                    }
                } catch (e: CancellationException) {
                    // A cancelled caller is not a failed registration.
                    throw e
                } catch (e: Exception) {
                    // Other failures, such as network or parsing errors, are logged with their
                    // stack trace and reported as -1L. State written before the failure is kept.
                    Log.e("AppPreferences", "Device registration error", e)
                    return@withLock -1L
                }
            }

            // Callers can rely on the result being either positive or exactly -1L.
            if (deviceId <= 0L) return@withLock -1L
            deviceId
        }
    }

    /**
     * Throws ArithmeticException outside the Int range instead of wrapping around: 2147483648
     * throws, while 2147483647 converts unchanged.
     */
    fun safeLongToInt(value: Long): Int {
        if (value > Int.MAX_VALUE) {
            throw ArithmeticException("Value $value exceeds Int.MAX_VALUE (${Int.MAX_VALUE}) and cannot be safely converted to Int")
        }
        if (value < Int.MIN_VALUE) {
            throw ArithmeticException("Value $value is less than Int.MIN_VALUE (${Int.MIN_VALUE}) and cannot be safely converted to Int")
        }
        return value.toInt()
    }

    private const val KEY_LOCATION_SHARING_ENABLED = "location_sharing_enabled"
    private const val KEY_LOCATION_PROMPT_SHOWN = "location_prompt_shown_v3"

    /**
     * Both location flags default to false when they have never been set.
     */
    fun isLocationSharingEnabled(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_LOCATION_SHARING_ENABLED, false)
    }

    fun setLocationSharingEnabled(context: Context, enabled: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_LOCATION_SHARING_ENABLED, enabled).apply()
    }

    fun isLocationPromptShown(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_LOCATION_PROMPT_SHOWN, false)
    }

    fun setLocationPromptShown(context: Context, shown: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_LOCATION_PROMPT_SHOWN, shown).apply()
    }

    /**
     * A backend guest id stored apart from the chat guest UUID and device id; getGuestId returns
     * -1 when none was saved.
     */
    private const val KEY_GUEST_ID = "backend_guest_id"

    /**
     * Returns unknown_id when ANDROID_ID is null. The registration flow treats that value as a
     * non-16-hex ID.
     */
    fun getDeviceId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown_id"
    }

    fun saveGuestId(context: Context, id: Int) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putInt(KEY_GUEST_ID, id).apply()
    }

    fun getGuestId(context: Context): Int {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getInt(KEY_GUEST_ID, -1)
    }

    /**
     * Parses the stored profile JSON with Gson on every call. A blank profile, a JSON null, a
     * missing or non-positive id and any parse exception all give null.
     */
    fun getCurrentUserId(context: Context): Int? {
        return try {
            val profileJson = getUserProfile(context)
            if (profileJson.isNotBlank()) {
                val profile = Gson().fromJson(profileJson, UserProfile::class.java)
                profile?.id?.takeIf { it > 0 }
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Shared key that saveLastHandledMessageId writes alongside the per-user or guest key;
     * getLastHandledMessageId reads it only as a fallback.
     */
    private const val KEY_LAST_HANDLED_MESSAGE_ID = "last_handled_message_id"

    /**
     * Writes the id twice: as an Int under the shared key, and as a Long under the current user's
     * key. The guest key is used instead when the user is not logged in or the profile has no
     * valid id.
     */
    fun saveLastHandledMessageId(context: Context, id: Long) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putInt(KEY_LAST_HANDLED_MESSAGE_ID, id.toInt()).apply()
        
        // Also save under the current user's or the guest's own key
        val currentId = if (isLoggedIn(context)) getCurrentUserId(context) else null
        if (currentId != null && currentId > 0) {
            saveUserLastHandledMessageId(context, currentId, id)
        } else {
            saveGuestLastHandledMessageId(context, id)
        }
    }

    /**
     * The Int overload widens the id and delegates, so both overloads follow the same write path.
     */
    fun saveLastHandledMessageId(context: Context, id: Int) {
        saveLastHandledMessageId(context, id.toLong())
    }

    /**
     * Reads the scoped key first and falls back to the shared Int key only when the scoped one is
     * unset (-1L). For example, a guest with no guest key and a shared value of 12 gets 12.
     */
    fun getLastHandledMessageId(context: Context): Long {
        val currentId = if (isLoggedIn(context)) getCurrentUserId(context) else null
        val rawId = if (currentId != null && currentId > 0) {
            getUserLastHandledMessageId(context, currentId)
        } else {
            getGuestLastHandledMessageId(context)
        }
        if (rawId != -1L) return rawId

        // Fall back to the global key
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val oldId = prefs.getInt(KEY_LAST_HANDLED_MESSAGE_ID, -1)
        return if (oldId != -1) oldId.toLong() else -1L
    }

    /**
     * Unscoped unread count, separate from the per-user and guest counts above, and stored without
     * clamping.
     */
    private const val KEY_UNREAD_COUNT = "unread_messages_count"

    fun saveUnreadCount(context: Context, count: Int) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putInt(KEY_UNREAD_COUNT, count).apply()
    }

    fun getUnreadCount(context: Context): Int {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getInt(KEY_UNREAD_COUNT, 0)
    }

    private const val KEY_NOTIFICATION_SOUND_ENABLED = "notification_sound_enabled"

    /**
     * Sound is on by default when the setting has never been saved.
     */
    fun isNotificationSoundEnabled(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getBoolean(KEY_NOTIFICATION_SOUND_ENABLED, true)
    }

    fun setNotificationSoundEnabled(context: Context, enabled: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putBoolean(KEY_NOTIFICATION_SOUND_ENABLED, enabled).apply()
    }

    fun setForceLogoutReason(context: Context, reason: String) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putString(KEY_FORCE_LOGOUT_REASON, reason).apply()
    }

    /**
     * Returns an empty string when no reason is stored.
     */
    fun getForceLogoutReason(context: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getString(KEY_FORCE_LOGOUT_REASON, "") ?: ""
    }

    fun clearForceLogoutReason(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().remove(KEY_FORCE_LOGOUT_REASON).apply()
    }

    /**
     * Setting the flag to false also removes the reason; setting it to true leaves any stored
     * reason as it is.
     */
    fun setSessionTerminated(context: Context, terminated: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putBoolean(KEY_SESSION_TERMINATED, terminated).apply()
        if (!terminated) {
            clearForceLogoutReason(context)
        }
    }

    fun isSessionTerminated(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getBoolean(KEY_SESSION_TERMINATED, false)
    }

    fun saveToken(context: Context, token: String) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    /**
     * Returns an empty string when no token is stored, which the registration flow treats as "not
     * signed in".
     */
    fun getToken(context: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getString(KEY_TOKEN, "") ?: ""
    }

    fun saveUserProfile(context: Context, profileJson: String) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putString(KEY_USER_PROFILE, profileJson).apply()
    }

    fun getUserProfile(context: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getString(KEY_USER_PROFILE, "") ?: ""
    }

    /**
     * Removes the token, the profile and the logged-in flag in one edit. Chat keys, saved
     * credentials and security settings stay in place.
     */
    fun clearAuthData(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USER_PROFILE)
            .remove(KEY_IS_LOGGED_IN)
            .apply()
    }

    private const val PREFERENCE_KEY_ALIAS = "HefaVpn_PrefKey"
    /**
     * Values written through encryptPreferenceValue start with ks1: followed by Base64(IV +
     * ciphertext + tag). The prefix is how reads tell an encrypted value from a plain one.
     */
    private const val ENCRYPTED_VALUE_PREFIX = "ks1:"

    /**
     * An empty value is returned as it is, without encryption. On failure the method returns null,
     * and the setters then remove the key instead of storing the value.
     */
    private fun encryptPreferenceValue(value: String): String? {
        if (value.isEmpty()) return value
        return try {
            val cipher = Cipher.getInstance(AES_TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey(PREFERENCE_KEY_ALIAS))
            val iv = cipher.iv
            val ciphertext = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            // Kotlin's ByteArray plus joins the IV and then the ciphertext, the same layout as the
            // chat credential but with no AAD.
            ENCRYPTED_VALUE_PREFIX + Base64.encodeToString(iv + ciphertext, Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e("AppPreferences", "Failed to encrypt preference value: ${e.javaClass.simpleName}")
            null
        }
    }

    /**
     * Expects the caller to have checked the ks1: prefix: it strips the prefix, uses the first 12
     * bytes as the IV and decrypts the rest. Any failure returns an empty string. A missing key
     * also ends there, because getOrCreateSecretKey creates a new key that cannot decrypt the old
     * value.
     */
    private fun decryptPreferenceValue(stored: String): String {
        return try {
            val combined = Base64.decode(stored.substring(ENCRYPTED_VALUE_PREFIX.length), Base64.NO_WRAP)
            if (combined.size <= GCM_IV_LENGTH_BYTES) return ""
            val cipher = Cipher.getInstance(AES_TRANSFORMATION)
            // This GCMParameterSpec constructor reads the IV directly from the first 12 bytes of
            // combined.
            val spec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, combined, 0, GCM_IV_LENGTH_BYTES)
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(PREFERENCE_KEY_ALIAS), spec)
            val plain = cipher.doFinal(combined, GCM_IV_LENGTH_BYTES, combined.size - GCM_IV_LENGTH_BYTES)
            String(plain, Charsets.UTF_8)
        } catch (e: Exception) {
            Log.e("AppPreferences", "Failed to decrypt preference value: ${e.javaClass.simpleName}")
            ""
        }
    }

    /**
     * Three cases: an empty value returns empty; a value without the prefix is returned as plain
     * text and saved back in encrypted form for the next read (it stays plain if encryption
     * fails); a prefixed value is decrypted.
     */
    private fun getEncryptedString(context: Context, key: String): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val stored = prefs.getString(key, "") ?: ""
        if (stored.isEmpty()) return stored
        if (!stored.startsWith(ENCRYPTED_VALUE_PREFIX)) {
            encryptPreferenceValue(stored)?.let { prefs.edit().putString(key, it).apply() }
            return stored
        }
        return decryptPreferenceValue(stored)
    }

    /**
     * Defaults to SECURITY_NONE, and any string is accepted on write.
     */
    fun getSecurityMethod(context: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getString(KEY_SECURITY_METHOD, SECURITY_NONE) ?: SECURITY_NONE
    }

    fun setSecurityMethod(context: Context, method: String) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putString(KEY_SECURITY_METHOD, method).apply()
    }

    fun getAppPassword(context: Context): String {
        return getEncryptedString(context, KEY_APP_PASSWORD)
    }

    /**
     * Stores the encrypted form, or removes the old password if encryption fails. An empty pass is
     * stored as an empty string.
     */
    fun setAppPassword(context: Context, pass: String) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val stored = encryptPreferenceValue(pass)
        if (stored != null) {
            prefs.edit().putString(KEY_APP_PASSWORD, stored).apply()
        } else {
            prefs.edit().remove(KEY_APP_PASSWORD).apply()
        }
    }

    /**
     * Removes the method and the password in one edit.
     */
    fun clearSecuritySettings(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit()
            .remove(KEY_SECURITY_METHOD)
            .remove(KEY_APP_PASSWORD)
            .apply()
    }

    /**
     * Independent of the token: clearAuthData removes both, but setLoggedIn changes only this
     * flag.
     */
    fun isLoggedIn(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false)
    }

    fun setLoggedIn(context: Context, loggedIn: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putBoolean(KEY_IS_LOGGED_IN, loggedIn).apply()
    }

    fun isRememberMe(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getBoolean(KEY_REMEMBER_ME, false)
    }

    fun setRememberMe(context: Context, enabled: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putBoolean(KEY_REMEMBER_ME, enabled).apply()
    }

    fun getTheme(context: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getString(KEY_THEME, THEME_DARK) ?: THEME_DARK
    }

    fun setTheme(context: Context, theme: String) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putString(KEY_THEME, theme).apply()
    }

    /**
     * The username is stored as given, while the password goes through encryptPreferenceValue. If
     * encryption fails, the username is still saved and any earlier password is removed.
     */
    fun saveCredentials(context: Context, user: String, pass: String) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val storedPass = encryptPreferenceValue(pass)
        val editor = prefs.edit().putString("saved_username", user)
        if (storedPass != null) {
            editor.putString("saved_password", storedPass)
        } else {
            editor.remove("saved_password")
        }
        editor.apply()
    }

    fun getSavedUsername(context: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getString("saved_username", "") ?: ""
    }

    /**
     * Reads through getEncryptedString, so a plain value stored under this key is re-encrypted on
     * its first read.
     */
    fun getSavedPassword(context: Context): String {
        return getEncryptedString(context, "saved_password")
    }

    fun clearCredentials(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().remove("saved_username").remove("saved_password").apply()
    }

    private const val KEY_LAST_NOTIFICATION_MESSAGE = "last_notification_message"
    private const val KEY_LAST_NOTIFICATION_LINK = "last_notification_link"
    private const val KEY_NOTIFICATION_RECEIVED_TIME = "notification_received_time"

    /**
     * The message, the link and the current time in milliseconds are written in one edit, so they
     * are committed together.
     */
    fun saveLastNotification(context: Context, message: String, link: String) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit()
            .putString(KEY_LAST_NOTIFICATION_MESSAGE, message)
            .putString(KEY_LAST_NOTIFICATION_LINK, link)
            .putLong(KEY_NOTIFICATION_RECEIVED_TIME, System.currentTimeMillis())
            .apply()
    }

    fun getLastNotificationMessage(context: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getString(KEY_LAST_NOTIFICATION_MESSAGE, "") ?: ""
    }

    fun getLastNotificationLink(context: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getString(KEY_LAST_NOTIFICATION_LINK, "") ?: ""
    }

    /**
     * Returns 0L when no notification has been saved.
     */
    fun getNotificationReceivedTime(context: Context): Long {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getLong(KEY_NOTIFICATION_RECEIVED_TIME, 0L)
    }

    private const val KEY_LAST_PROTOCOL = "last_selected_protocol_v2"

    /**
     * Defaults to vless when no protocol has been chosen.
     */
    fun getLastProtocol(context: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getString(KEY_LAST_PROTOCOL, "vless") ?: "vless"
    }

    fun setLastProtocol(context: Context, protocol: String) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putString(KEY_LAST_PROTOCOL, protocol).apply()
    }

    private const val KEY_REFERRAL_DISMISSED = "referral_dialog_dismissed"

    fun isReferralDismissed(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getBoolean(KEY_REFERRAL_DISMISSED, false)
    }

    fun setReferralDismissed(context: Context, dismissed: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putBoolean(KEY_REFERRAL_DISMISSED, dismissed).apply()
    }

    private const val KEY_NOTIFICATION_DISMISSED = "gift_notification_dismissed"

    fun isNotificationDismissed(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getBoolean(KEY_NOTIFICATION_DISMISSED, false)
    }

    fun setNotificationDismissed(context: Context, dismissed: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putBoolean(KEY_NOTIFICATION_DISMISSED, dismissed).apply()
    }

    private const val KEY_REFERRAL_GIFT_DISMISSED = "referral_gift_dialog_dismissed"

    fun isReferralGiftDismissed(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getBoolean(KEY_REFERRAL_GIFT_DISMISSED, false)
    }

    fun setReferralGiftDismissed(context: Context, dismissed: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putBoolean(KEY_REFERRAL_GIFT_DISMISSED, dismissed).apply()
    }

    private const val KEY_LAST_REFERRAL_GIFT_MESSAGE = "last_referral_gift_message"

    fun saveLastReferralGiftMessage(context: Context, message: String) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putString(KEY_LAST_REFERRAL_GIFT_MESSAGE, message).apply()
    }

    fun getLastReferralGiftMessage(context: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getString(KEY_LAST_REFERRAL_GIFT_MESSAGE, "") ?: ""
    }

    private const val KEY_LAST_DISMISSED_RECEIVED_GIFT_ID = "last_dismissed_received_gift_id"
    private const val KEY_LAST_DISMISSED_ADMIN_GIFT_ID = "last_dismissed_admin_gift_id"

    /**
     * Only the most recently saved gift id is remembered, so after gift B is saved, gift A reads
     * as not dismissed again. A blank id always counts as dismissed.
     */
    fun isReceivedGiftDismissed(context: Context, giftId: String): Boolean {
        if (giftId.isBlank()) return true
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val dismissedId = prefs.getString(KEY_LAST_DISMISSED_RECEIVED_GIFT_ID, "") ?: ""
        return dismissedId == giftId
    }

    fun saveLastReceivedGiftId(context: Context, giftId: String) {
        // Blank ids are ignored, so the previously saved id is kept.
        if (giftId.isBlank()) return
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putString(KEY_LAST_DISMISSED_RECEIVED_GIFT_ID, giftId).apply()
    }

    /**
     * Same rule as for received gifts, but under its own key, so the two kinds of gift do not
     * affect each other.
     */
    fun isAdminGiftDismissed(context: Context, giftId: String): Boolean {
        if (giftId.isBlank()) return true
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val dismissedId = prefs.getString(KEY_LAST_DISMISSED_ADMIN_GIFT_ID, "") ?: ""
        return dismissedId == giftId
    }

    fun saveLastAdminGiftId(context: Context, giftId: String) {
        if (giftId.isBlank()) return
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putString(KEY_LAST_DISMISSED_ADMIN_GIFT_ID, giftId).apply()
    }

    private const val KEY_ACTIVE_SERVER_ID = "active_server_id"

    /**
     * Returns -1 when no server id has been saved.
     */
    fun getActiveServerId(context: Context): Int {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getInt(KEY_ACTIVE_SERVER_ID, -1)
    }

    fun setActiveServerId(context: Context, serverId: Int) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putInt(KEY_ACTIVE_SERVER_ID, serverId).apply()
    }
}
