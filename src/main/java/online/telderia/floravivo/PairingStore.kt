/*
 * Persists one device pairing (device id, refresh token, hub address) in an encrypted preferences
 * store, moving a complete older plain copy into it, and decides whether calls that depend on that
 * pairing are still valid. Revocation is recorded twice: as a flag and epoch in a separate state
 * file, and as a guard file whose mere presence hides all credentials from snapshot(). Every
 * change passes through transition(), which bumps a per-owner generation and cancels the calls
 * registered with attachCall() before the change runs under a shared static lock. A call captured
 * by captureCallIdentity() therefore stops being current as soon as any change begins. Writes
 * follow a fixed order (write guard, edit and read back, delete guard), so an interrupted or
 * unverified write leaves the pairing blocked instead of partly changed.
 */
package online.telderia.floravivo

import android.content.Context
import android.content.SharedPreferences
import android.util.AtomicFile
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Pairing store. The device holds a refresh token plus its Hub address.
 * Identity values are private to the app in an AES256-GCM store backed by an
 * Android Keystore master key where the platform supports
 * EncryptedSharedPreferences.
 *
 * Legacy plain pairings remain readable only until explicit migration finishes.
 * A failed or broken secure store never falls back to plaintext writes. If the
 * platform lacks a usable secure store, legacy pairing is read-only and any
 * prior bytes are preserved for a later encrypted migration.
 */
class PairingStore(context: Context) {

    private val app: Context = context.applicationContext
    /**
     * Legacy unencrypted store. Nothing here ever puts values into it; it is only read, for
     * migration or while legacyFallbackAllowed() holds, and otherwise cleared.
     */
    private val plain = app.getSharedPreferences(PLAIN_FILE, Context.MODE_PRIVATE)

    /**
     * Null when building the key or the store throws. Every path that writes credentials checks
     * for null and refuses.
     */
    private val secure: SharedPreferences? = try {
        val key = MasterKey.Builder(app)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            app,
            SECURE_FILE,
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (error: Exception) {
        Log.w(TAG, "encrypted store unavailable (${error.javaClass.simpleName}); legacy pairing is read-only")
        null
    }

    /**
     * With secure null this is the plain store, which snapshot() reads only while
     * legacyFallbackAllowed() is true.
     */
    private val prefs: SharedPreferences = secure ?: plain
    /**
     * Holds the unpaired flag, the epoch and the authority marker outside both credential stores,
     * so clear() can record a revocation even when secure is null.
     */
    private val unpairState =
        app.getSharedPreferences(STATE_FILE, Context.MODE_PRIVATE)
    // Durable unpair marker; its presence blocks the stored identity until a verified save clears it.
    private val unpairGuard =
        AtomicFile(File(app.filesDir, GUARD_FILE))

    /**
     * Runs once per instance under the lock and is skipped while a revocation is in force, so an
     * unpaired app does not re-import an old plain pairing.
     */
    init {
        synchronized(identityLock) {
            if (secure != null && !revocation().blocked) migrate(secure)
        }
    }

    /**
     * The base file plus the names AtomicFile may use for in-progress and backup copies; any one
     * of them counts as a guard.
     */
    private fun guardFiles(): List<File> =
        listOf(
            unpairGuard.baseFile,
            File(unpairGuard.baseFile.path + ".new"),
            File(unpairGuard.baseFile.path + ".bak"),
        )

    /**
     * Fails closed: an error while checking counts as a present guard, which blocks the identity.
     */
    private fun guardPresent(): Boolean =
        try {
            guardFiles().any { it.exists() }
        } catch (_: Exception) {
            true
        }

    /**
     * Accepts only a 1–64 byte file whose text round-trips through UUID.fromString unchanged, so
     * an uppercase or malformed value yields null.
     */
    private fun guardEpoch(): String? =
        try {
            val guard = unpairGuard.baseFile
            guard.takeIf { it.isFile && it.length() in 1..64 }?.readText(Charsets.US_ASCII)
                ?.takeIf { runCatching { UUID.fromString(it).toString() }.getOrDefault("") == it }
        } catch (_: Exception) {
            null
        }

    /**
     * The epoch is flushed and fsynced before finishWrite; on any failure the partial write is
     * abandoned. Success also requires reading the same epoch back with no .new or .bak file left
     * over.
     */
    private fun writeGuard(epoch: String): Boolean {
        val stream =
            try { unpairGuard.startWrite() } catch (_: Exception) { return false }
        try {
            val payload = epoch.toByteArray(Charsets.US_ASCII)
            stream.write(payload)
            stream.flush()
            stream.fd.sync()
            unpairGuard.finishWrite(stream)
        } catch (_: Exception) {
            runCatching { unpairGuard.failWrite(stream) }
            return false
        }
        return try {
            // drop(1) skips the base file, which must exist here.
            guardEpoch() == epoch && guardFiles().drop(1).none { it.exists() }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Reports success only when none of the three guard file names remains.
     */
    private fun deleteGuard(): Boolean =
        try {
            unpairGuard.delete()
            guardFiles().none { it.exists() }
        } catch (_: Exception) {
            false
        }

    /**
     * Returns null, AUTH_MIGRATING or AUTH_SEALED as stored. Any other value, a non-string or a
     * read error becomes "invalid", which is neither null nor migrating.
     */
    private fun authority(): String? =
        try {
            unpairState.all[KEY_SECURE_AUTHORITY]
                .let { if (it == null || it == AUTH_MIGRATING || it == AUTH_SEALED) it as String? else "invalid" }
        } catch (_: Exception) {
            "invalid"
        }

    /**
     * Sealed is one-way: once stored, a request such as AUTH_MIGRATING is rewritten as
     * AUTH_SEALED. Success needs both the commit and an identical read-back.
     */
    private fun markAuthority(value: String): Boolean =
        try {
            val next = if (authority() == AUTH_SEALED) AUTH_SEALED else value
            unpairState.edit().putString(KEY_SECURE_AUTHORITY, next).commit() && authority() == next
        } catch (_: Exception) {
            false
        }

    /**
     * Plain credentials may be shown only if no authority was ever recorded and the encrypted
     * store's XML file and its .bak are absent. Otherwise a missing secure store hides everything
     * instead of falling back to an older plain copy.
     */
    private fun legacyFallbackAllowed(): Boolean =
        try {
            val encrypted = File(app.applicationInfo.dataDir, "shared_prefs/$SECURE_FILE.xml")
            authority() == null && !encrypted.exists() && !File(encrypted.path + ".bak").exists()
        } catch (_: Exception) {
            false
        }

    private fun cleanupLegacy(): Boolean =
        try {
            plain.edit().remove(KEY_DEVICE_ID).remove(KEY_REFRESH).remove(KEY_HUB).commit() &&
                listOf(KEY_DEVICE_ID, KEY_REFRESH, KEY_HUB).none(plain::contains)
        } catch (_: Exception) {
            false
        }

    /**
     * The branch is chosen by whether the encrypted store already holds any pairing key. If it
     * does and authority is still migrating, an earlier move stopped before sealing, so the
     * encrypted values are rewritten and verified, then sealed and the plain copy removed. If it
     * holds none, a complete, valid plain pairing is copied only while authority is null or
     * migrating.
     */
    private fun migrate(to: SharedPreferences) {
        if (listOf(KEY_DEVICE_ID, KEY_REFRESH, KEY_HUB).any { to.contains(it) }) {
            // A missing or blank field returns early, leaving authority at migrating and the plain
            // copy in place for a later start.
            if (authority() == AUTH_MIGRATING) {
                val source = try { to.all } catch (_: Exception) { return }
                val device = source[KEY_DEVICE_ID] as? String ?: return
                val refresh = source[KEY_REFRESH] as? String ?: return
                val hub = source[KEY_HUB] as? String ?: return
                if (device.isBlank() || refresh.isBlank() || !isValidHubBase(hub)) return
                val moved = try {
                    to.edit().putString(KEY_DEVICE_ID, device)
                        .putString(KEY_REFRESH, refresh)
                        .putString(KEY_HUB, hub).commit() &&
                        to.getString(KEY_DEVICE_ID, null) == device &&
                        to.getString(KEY_REFRESH, null) == refresh &&
                        to.getString(KEY_HUB, null) == hub
                } catch (_: Exception) { false }
                if (!moved) {
                    Log.w(TAG, "hub pairing migration retry did not verify; the plain copy is kept")
                    return
                }
            }
            // Returns when sealing fails, which the next start retries because authority is still
            // not sealed, or when cleanup succeeds. Only a sealed store with leftover plain keys
            // reaches the log.
            if (!markAuthority(AUTH_SEALED) || cleanupLegacy()) return
            Log.w(TAG, "encrypted identity retained; legacy cleanup pending")
            return
        }
        // Once authority is sealed or invalid, an empty encrypted store is never refilled from the
        // plain copy.
        if (authority() !in listOf(null, AUTH_MIGRATING)) return

        val source = plain.all
        val device = source[KEY_DEVICE_ID] as? String ?: return
        val refresh = source[KEY_REFRESH] as? String ?: return
        val hub = source[KEY_HUB] as? String ?: return
        if (device.isBlank() || !isValidHubBase(hub) || refresh.isBlank()) return
        // Recording migrating before the write lets the branch above finish a move that was
        // interrupted between this write and sealing.
        if (!markAuthority(AUTH_MIGRATING)) return
        val moved = try {
            to.edit().putString(KEY_DEVICE_ID, device)
                .putString(KEY_REFRESH, refresh)
                .putString(KEY_HUB, hub).commit() &&
                to.getString(KEY_DEVICE_ID, null) == device &&
                to.getString(KEY_REFRESH, null) == refresh &&
                to.getString(KEY_HUB, null) == hub
        } catch (_: Exception) { false }
        if (!moved) {
            Log.w(TAG, "hub pairing move did not verify; the plain copy is kept")
            return
        }
        // The plain copy is deleted only after sealing succeeds. If sealing fails, the next start
        // takes the keys-present branch and retries.
        if (!markAuthority(AUTH_SEALED)) {
            Log.w(TAG, "hub pairing encrypted; authority finalization pending")
        } else if (cleanupLegacy()) {
            Log.i(TAG, "hub pairing moved to encrypted storage")
        } else {
            Log.w(TAG, "hub pairing encrypted; plain cleanup did not verify")
        }
    }

    /**
     * Each getter takes its own snapshot, so two getters read in a row can come from different
     * pairings; use snapshot() for a consistent set.
     */
    val deviceId: String? get() = snapshot().deviceId
    val refreshToken: String? get() = snapshot().refreshToken
    val hubBase: String? get() = snapshot().hubBase

    /**
     * blocked hides all credentials; epoch is carried into Identity.unpairEpoch.
     */
    private data class Revocation(
        val blocked: Boolean,
        val epoch: String?,
    )

    /**
     * Blocked when a stored flag or epoch has the wrong type, the read fails, the legacy flag is
     * true, or any guard file exists. The guard's epoch wins over the stored one; while a save is
     * in progress the guard holds the epoch being saved.
     */
    private fun revocation(): Revocation =
        try {
            val values = unpairState.all
            val legacy = values[KEY_UNPAIRED]
            val epoch = values[KEY_UNPAIR_EPOCH]
            if ((legacy != null && legacy !is Boolean) || (epoch != null && epoch !is String)) {
                Revocation(true, guardEpoch())
            } else {
                val guard = guardEpoch()
                Revocation(
                    legacy == true || guardPresent(),
                    guard ?: epoch as String?,
                )
            }
        } catch (_: Exception) {
            Revocation(true, guardEpoch())
        }

    /**
     * Credentials come back all null when revoked, when secure is null and fallback is refused, or
     * when the read fails. The revocation epoch is always kept, so snapshots taken before a
     * clear() and after the re-save differ even when the credentials match.
     */
    internal fun snapshot(): Identity = synchronized(identityLock) {
        val revocation = revocation()
        when {
            revocation.blocked -> Identity(null, null, null, revocation.epoch)
            secure == null && !legacyFallbackAllowed() -> Identity(null, null, null, revocation.epoch)
            else -> try {
                val values = prefs.all
                Identity(values[KEY_DEVICE_ID] as? String,
                    values[KEY_REFRESH] as? String,
                    values[KEY_HUB] as? String,
                    revocation.epoch)
            } catch (_: Exception) {
                Identity(null, null, null, revocation.epoch)
            }
        }
    }

    /** Capture pairing state before an off-lock request, including absence. */
    internal data class Identity(
        val deviceId: String?,
        val refreshToken: String?,
        val hubBase: String?,
        val unpairEpoch: String? = null,
    ) {
        private fun hasCredentials(): Boolean =
            !deviceId.isNullOrBlank() && !refreshToken.isNullOrBlank()
        /**
         * Also requires an HTTPS hub, via the companion check.
         */
        val isPaired get() = hasCredentials() && isValidHubBase(hubBase.orEmpty())
        /**
         * True only with credentials but no address at all. A non-blank invalid address is neither
         * paired nor missing.
         */
        fun addressMissing(): Boolean = hasCredentials() && hubBase.isNullOrBlank()
    }

    /**
     * The guard's absolute path keys the shared static maps, so every instance for the same files
     * directory shares one generation counter, one mutating flag and one call set.
     */
    private val transportOwner: String
        get() = unpairGuard.baseFile.absolutePath

    /** Current-call binding: a later slot epoch cannot make this token current. */
    internal data class CallIdentity(
        val identity: Identity,
        val owner: String,
        val generation: Long,
    )

    /** Capture a call starting only in a settled transport generation. */
    internal fun captureCallIdentity(): CallIdentity? = synchronized(identityLock) {
        /**
         * Null while a transition for this owner is running. Before the first transition the
         * generation is 0.
         */
        if (transportOwner in transportMutating) return null
        CallIdentity(snapshot(), transportOwner, transportGenerations[transportOwner] ?: 0L)
    }

    /**
     * A transition always bumps the generation, so an identity captured before it never becomes
     * current again, even if identical values and epoch are written back.
     */
    internal fun callIdentityIsCurrent(expected: CallIdentity): Boolean =
        synchronized(identityLock) {
            expected.owner == transportOwner &&
                transportOwner !in transportMutating &&
                expected.generation == (transportGenerations[transportOwner] ?: 0L) &&
                snapshot() == expected.identity
        }

    // Runs the action under the identity lock only while the call identity is still current.
    internal fun ifCallIdentityCurrent(expected: CallIdentity, action: () -> Unit): Boolean =
        synchronized(identityLock) {
            // The lock is reentrant, and the action runs while it is still held, so no transition
            // can begin between the check and the action.
            if (!callIdentityIsCurrent(expected)) return@synchronized false
            action()
            true
        }

    /**
     * A registered call is later removed and canceled by beginTransition; a call that is already
     * canceled is never registered.
     */
    internal fun attachCall(expected: CallIdentity, call: Call): Boolean = synchronized(identityLock) {
        if (!callIdentityIsCurrent(expected) || call.isCanceled()) false
        else { pendingCalls[call] = expected; true }
    }

    internal fun callIsCurrent(expected: CallIdentity, call: Call): Boolean =
        synchronized(identityLock) {
            // Needs the exact registration: a call never attached, already detached or taken by a
            // transition fails the map lookup.
            pendingCalls[call] == expected && !call.isCanceled() && callIdentityIsCurrent(expected)
        }

    internal fun detachCall(call: Call) {
        synchronized(identityLock) {
            // Only entries owned by this store's owner are removed.
            if (pendingCalls[call]?.owner == transportOwner) pendingCalls.remove(call)
        }
    }

    /**
     * Starting a pairing transition advances the transport generation before it
     * becomes visible. Calls created by the old pairing are detached and
     * canceled.
     */
    private data class Transition(val owner: String, val calls: List<Call>)

    /**
     * Refuses when the calling thread holds identityLock, so the cancellations in transition()
     * never run under the lock. Under the lock it then refuses while another transition runs, when
     * expected is stale, or when allowed() is false. Otherwise it marks the owner mutating, bumps
     * its generation (e.g. 3 to 4, so identities captured at 3 stop being current) and removes all
     * of the owner's pending calls in one step.
     */
    private fun beginTransition(expected: CallIdentity? = null, allowed: () -> Boolean): Transition? {
        if (Thread.holdsLock(identityLock)) return null

        return synchronized(identityLock) {
            val owner = transportOwner
            if (
                owner in transportMutating ||
                (expected != null && !callIdentityIsCurrent(expected)) ||
                !allowed()
            ) return@synchronized null

            transportMutating += owner
            transportGenerations[owner] = (transportGenerations[owner] ?: 0L) + 1L
            Transition(
                owner,
                pendingCalls.filterValues { it.owner == owner }.keys.toList().onEach(pendingCalls::remove),
            )
        }
    }

    /** Cancel old calls, mutate state atomically against their slot, then release. */
    private fun <T> transition(
        expected: CallIdentity? = null,
        allowed: () -> Boolean,
        refused: T,
        action: () -> T,
    ): T {
        // On refusal nothing changes and refused is returned.
        val transition = beginTransition(expected, allowed) ?: return refused

        val result = try {
            // Cancellation runs outside the lock, and a failure on one call does not stop the
            // others.
            transition.calls.forEach { runCatching { it.cancel() } }
            synchronized(identityLock) { action() }
        } catch (error: Throwable) {
            synchronized(identityLock) { transportMutating -= transition.owner }
            HubGate.invalidate()
            throw error
        }
        // The mutating mark is released and HubGate.invalidate() called on both normal and
        // exceptional exit. The bumped generation stays even when the action reported failure.
        synchronized(identityLock) { transportMutating -= transition.owner }
        HubGate.invalidate()
        return result
    }

    /**
     * Saves a pairing only when the encrypted store is available and the
     * written values verify.
     */
    fun saveDevice(deviceId: String, refreshToken: String, hubBase: String): Boolean {
        // With no expected identity, this replaces whatever pairing is current.
        return transition(
            allowed = { secure != null && isValidHubBase(hubBase) },
            refused = false,
        ) { saveDeviceLocked(deviceId, refreshToken, hubBase) }
    }

    /**
     * Compare-and-rotate: a slow refresh may replace only the exact generation
     * it used. Stale completions return null instead of publishing stale
     * credentials.
     */
    internal fun saveDeviceIfCurrent(
        expected: CallIdentity,
        deviceId: String,
        refreshToken: String,
        hubBase: String,
    ): CallIdentity? {
        return transition(
            expected = expected,
            allowed = { secure != null && isValidHubBase(hubBase) },
            refused = null,
        ) {
            if (!saveDeviceLocked(deviceId, refreshToken, hubBase)) {
                null
            } else {
                // Built inside the transition, so it carries the bumped generation (e.g. expected
                // at 4 returns 5). It becomes current once transition() releases the owner, and
                // stays so until the next change.
                CallIdentity(snapshot(), transportOwner,
                    transportGenerations[transportOwner] ?: 0L)
            }
        }
    }

    /**
     * The early returns inside synchronized leave setHubBase itself, since synchronized is inline.
     */
    fun setHubBase(hubBase: String): Boolean {
        if (Thread.holdsLock(identityLock)) return false
        val expected = synchronized(identityLock) {
            if (
                transportOwner in transportMutating ||
                secure == null ||
                revocation().blocked ||
                (hubBase.isNotBlank() && !isValidHubBase(hubBase))
            ) return false
            val current = authDestination(snapshot().hubBase)
            val replacement = authDestination(hubBase.trim())
            if (
                hubBase.isNotBlank() && current != null && current == replacement
            ) {
                return markAuthority(AUTH_SEALED)
            }
            // This captured identity makes the transition refuse if anything changes between
            // releasing the lock here and beginTransition.
            CallIdentity(snapshot(), transportOwner,
                transportGenerations[transportOwner] ?: 0L)
        }
        // A different address drops the credentials and keeps only the hub, so the device must
        // pair again. A blank hubBase skips validation and is stored as an empty address.
        return transition(
            expected = expected,
            allowed = { secure != null && !revocation().blocked },
            refused = false,
        ) { setHubBaseLocked(hubBase) }
    }

    /**
     * Fills in a missing hub address without clearing the credentials. Only a
     * pairing whose address is missing may be upgraded; the stored credentials
     * must still match.
     */
    internal fun adoptHubBase(hubBase: String): Boolean {
        if (Thread.holdsLock(identityLock)) return false
        // Null while a transition runs.
        val expected = captureCallIdentity() ?: return false
        return transition(
            expected = expected,
            allowed = { secure != null && !revocation().blocked && isValidHubBase(hubBase) },
            refused = false,
        ) { adoptHubBaseLocked(hubBase.trim()) }
    }

    private fun adoptHubBaseLocked(base: String): Boolean = synchronized(identityLock) {
        val current = snapshot()
        if (
            secure == null || revocation().blocked || !current.addressMissing() ||
            !isValidHubBase(base) || !markAuthority(AUTH_SEALED)
        ) return@synchronized false
        // The stored credentials must still equal the snapshot taken under this same lock. The
        // guard brackets the edit, so a failure leaves the pairing blocked.
        try {
            // Reusing the recorded epoch, or writing a throwaway UUID when none exists, leaves the
            // epoch seen after deleteGuard equal to the one seen before.
            val epoch = revocation().epoch ?: UUID.randomUUID().toString()
            writeGuard(epoch) &&
                prefs.edit().putString(KEY_HUB, base).commit() &&
                prefs.getString(KEY_HUB, null) == base &&
                prefs.getString(KEY_DEVICE_ID, null) == current.deviceId &&
                prefs.getString(KEY_REFRESH, null) == current.refreshToken &&
                deleteGuard()
        } catch (_: Exception) { false }
    }

    /**
     * Clear all pairing values. Verified removal keeps the app unpaired through
     * process death; if Android rejects edits, durable bytes are never reported
     * as erased.
     */
    fun clear(): Boolean {
        // Allowed even with no secure store, because recording the revocation needs only the state
        // file and the guard.
        return transition(
            allowed = { true },
            refused = false,
        ) { clearLocked() }
    }

    /**
     * Compares only the snapshot, not the transport generation, so it still passes after a
     * transition that wrote back identical values and epoch.
     */
    internal fun ifCurrent(expected: Identity, action: () -> Unit): Boolean =
        synchronized(identityLock) {
            if (snapshot() != expected) return@synchronized false
            action()
            true
        }

    private fun saveDeviceLocked(
        deviceId: String,
        refreshToken: String,
        hubBase: String,
    ): Boolean = synchronized(identityLock) {
        // Sealing first means the plain store is never migrated afterwards, even if this save
        // fails.
        if (secure == null || !isValidHubBase(hubBase) || !markAuthority(AUTH_SEALED)) return@synchronized false
        try {
            val current = revocation()
            var epoch = current.epoch
            // Until deleteGuard at the end, revocation() reports blocked, so a crash mid-save
            // shows no identity instead of mixed values.
            if (!writeGuard(epoch ?: UUID.randomUUID().toString())) return@synchronized false
            // When blocked, the epoch is re-read from the guard just written, so a null epoch
            // becomes the fresh UUID. After clear() left E1, E1 is kept and only the unpaired flag
            // changes.
            if (current.blocked) guardEpoch()?.let { epoch = it }
            // The result is ignored: leftover plain keys do not stop the save, and once sealed
            // they are never shown.
            cleanupLegacy()
            // The credentials are verified before the unpaired flag is cleared, and the guard is
            // removed last.
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).putString(KEY_REFRESH, refreshToken)
                .putString(KEY_HUB, hubBase).commit() &&
                prefs.getString(KEY_DEVICE_ID, null) == deviceId &&
                prefs.getString(KEY_REFRESH, null) == refreshToken &&
                prefs.getString(KEY_HUB, null) == hubBase &&
                unpairState.edit().putBoolean(KEY_UNPAIRED, false)
                    .putString(KEY_UNPAIR_EPOCH, epoch)
                    .commit() &&
                unpairState.getBoolean(KEY_UNPAIRED, true) == false &&
                unpairState.getString(KEY_UNPAIR_EPOCH, null) == epoch &&
                deleteGuard()
        } catch (_: Exception) { false }
    }

    private fun setHubBaseLocked(hubBase: String): Boolean = synchronized(identityLock) {
        if (
            secure == null || revocation().blocked ||
            (hubBase.isNotBlank() && !isValidHubBase(hubBase)) || !markAuthority(AUTH_SEALED)
        ) return@synchronized false
        val base = hubBase.trim()
        val current = authDestination(snapshot().hubBase)
        val replacement = authDestination(base)
        // Same-destination check repeated under the lock; it returns true without writing.
        if (base.isNotBlank() && current != null && current == replacement) return@synchronized true
        try {
            // Here prefs is the encrypted store; the plain keys must be gone before the encrypted
            // edit, otherwise the call fails.
            if (prefs !== plain) {
                plain.edit().remove(KEY_DEVICE_ID).remove(KEY_REFRESH).remove(KEY_HUB).commit() &&
                    listOf(KEY_DEVICE_ID, KEY_REFRESH, KEY_HUB).none(plain::contains) ||
                    return@synchronized false
            }
            val epoch = revocation().epoch ?: UUID.randomUUID().toString()
            // The credentials are removed and the address stored in one commit, bracketed by the
            // guard.
            writeGuard(epoch) &&
                prefs.edit().remove(KEY_DEVICE_ID).remove(KEY_REFRESH).putString(KEY_HUB, base).commit() &&
                prefs.getString(KEY_DEVICE_ID, null) == null &&
                prefs.getString(KEY_REFRESH, null) == null &&
                prefs.getString(KEY_HUB, null) == base &&
                deleteGuard()
        } catch (_: Exception) { false }
    }

    /** Refresh endpoint URL derived from a candidate hub address. */
    private fun authDestination(base: String?): HttpUrl? =
        ((base ?: "").trim().trimEnd('/').ifBlank { null })
            ?.let { "$it/api/jarvis/auth/refresh".toHttpUrlOrNull() }

    private fun clearLocked(): Boolean = synchronized(identityLock) {
        val epoch = UUID.randomUUID().toString()
        // The revocation is made durable before anything is deleted. If the guard or the state
        // commit fails, no credential is removed and false is returned. The guard is never deleted
        // here, so the pairing stays blocked until saveDeviceLocked removes it.
        val durable = writeGuard(epoch) && try {
            unpairState.edit()
                .putBoolean(KEY_UNPAIRED, true)
                .putString(KEY_UNPAIR_EPOCH, epoch)
                .commit() &&
                unpairState.getBoolean(KEY_UNPAIRED, false) &&
                unpairState.getString(KEY_UNPAIR_EPOCH, null) == epoch
        } catch (_: Exception) { false }

        if (!durable) return@synchronized false
        // Both stores are cleared even when the first one fails.
        val plainCleared = deletePairing(plain)
        // A missing secure store counts as cleared.
        val secureCleared = secure?.let(::deletePairing) ?: true
        plainCleared && secureCleared
    }

    /**
     * Success requires the commit and that none of the three keys remains.
     */
    private fun deletePairing(preferences: SharedPreferences): Boolean =
        try {
            preferences.edit().remove(KEY_DEVICE_ID).remove(KEY_REFRESH).remove(KEY_HUB).commit() &&
                listOf(KEY_DEVICE_ID, KEY_REFRESH, KEY_HUB).none(preferences::contains)
        } catch (_: Exception) {
            false
        }

    companion object {
        private const val PLAIN_FILE = "flora_pairing"
        private const val SECURE_FILE = "flora_pairing_secure"
        private const val GUARD_FILE = "flora-pairing-unpaired.guard"
        private const val STATE_FILE = "flora_pairing_state"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_REFRESH   = "refresh_token"
        private const val KEY_HUB       = "hub_base"
        private const val KEY_UNPAIRED  = "unpaired"
        private const val KEY_UNPAIR_EPOCH = "unpair_epoch"
        private const val KEY_SECURE_AUTHORITY = "secure_identity_authority"
        private const val AUTH_MIGRATING = "migrating"
        private const val AUTH_SEALED = "sealed"
        private const val TAG = "FloraPairing"

        /**
         * Static, so every instance and every static map below share this one lock.
         */
        private val identityLock = Any()
        /**
         * Keyed by transportOwner; a missing entry means generation 0.
         */
        private val transportGenerations = LinkedHashMap<String, Long>()
        private val transportMutating = LinkedHashSet<String>()
        /**
         * Each registered call mapped to the identity it was attached under.
         */
        private val pendingCalls = LinkedHashMap<Call, CallIdentity>()

        /** A hub address is a credential origin. Require HTTPS so the stored
         *  refresh token cannot be sent over plain HTTP. */
        internal fun isValidHubBase(raw: String): Boolean {
            val url = raw.trim().toHttpUrlOrNull() ?: return false
            return url.isHttps
        }
    }
}
