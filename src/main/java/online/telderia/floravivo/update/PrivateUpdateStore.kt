package online.telderia.floravivo.update

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import okhttp3.Credentials
import kotlin.random.Random

/**
 * The encrypted private-update setting. It holds the feed address, the
 * credentials together with the origin they were saved for, and one revision
 * counter that advances with every write. Reads and writes share one lock, so
 * the credentials always answer from the same generation as the feed.
 *
 * Keystore and storage faults fail soft: envelope reads, writes, and the
 * preference scan fall back to the unconfigured path instead of throwing.
 */
internal class PrivateUpdateStore(context: Context) {
    /** One consistent read of the stored setting. */
    class Snapshot(
        val feed: String,
        val credentialOrigin: String,
        val user: String,
        val key: String,
        val revision: Long,
    )

    /**
     * Null when the encrypted file or master key cannot be opened; every read then yields null or
     * Failed, and every write returns false.
     */
    private val prefs =
        runCatching {
            EncryptedSharedPreferences.create(
                context.applicationContext,
                "flora_private_updates",
                MasterKey
                    .Builder(context.applicationContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }.getOrNull()

    /** The generation counter, or -1 when nothing can be read. */
    val revision: Long
        get() = snapshot()?.revision ?: -1L

    /** `Failed` when the encrypted store cannot be read or holds an invalid feed. */
    internal fun feedRead(): FeedRead {
        val s = snapshot() ?: return FeedRead.Failed
        // An empty feed is Absent only when user and key are both empty as well.
        if (s.feed.isEmpty()) return when {
            // Credentials stored without a feed read as a legacy setting.
            s.user.isEmpty() && s.key.isEmpty() -> FeedRead.Absent
            else -> FeedRead.Legacy
        }
        // A stored feed that no longer passes validation reads as Failed, not Absent.
        return if (PrivateChannel.feedValid(s.feed)) FeedRead.Present(s.feed) else FeedRead.Failed
    }

    /** The configured private update address, or null when none is present. */
    val feed: String?
        get() = (feedRead() as? FeedRead.Present)?.feed

    /** The setting is unreadable, invalid, or in the legacy shape. */
    val broken: Boolean
        get() {
            val f = feedRead()
            return f is FeedRead.Failed || f is FeedRead.Legacy
        }

    /** Credentials are stored without a feed. */
    val legacy: Boolean
        get() = feedRead() is FeedRead.Legacy

    /** A valid private feed is configured. */
    val configured: Boolean
        get() = feed != null

    /** The current generation, or a fresh empty one with a random revision
     * when the store is open but its contents cannot be read. */
    private fun snapshotOrRecover(): Snapshot? {
        snapshot()?.let { return it }
        if (prefs == null) return null
        // The bound keeps the start far below Long.MAX_VALUE, so the writers' +1 cannot overflow.
        return Snapshot("", "", "", "", Random.nextLong(1L, 4611686018427387903L))
    }

    /** One consistent generation, read under the lock; null when the store
     * cannot be read. */
    internal fun snapshot(): Snapshot? =
        synchronized(LOCK) {
            // Decryption or type faults become null here, so callers see Failed rather than an
            // exception.
            runCatching { readSnapshot() }.getOrNull()
        }

    private fun readSnapshot(): Snapshot? {
        // All entries come from one map read, so the fields cannot mix two generations.
        val all = prefs?.all ?: return null
        val revision =
            when (val r = all["revision"]) {
                is Long -> r
                // A missing counter starts at 0, but a value of another type makes the whole
                // snapshot unreadable.
                null -> 0L
                else -> return null
            }
        fun string(key: String): String? =
            when (val v = all[key]) {
                // Absent keys read as empty strings; a non-string value fails the snapshot.
                null -> ""
                is String -> v
                else -> null
            }
        val feed = string("feed") ?: return null
        val origin = string("cred_origin") ?: return null
        val user = string("user") ?: return null
        val key = string("key") ?: return null
        return Snapshot(feed, origin, user, key, revision)
    }

    /** Basic credentials for the configured feed, when they belong to its origin. */
    fun authorization(): String? = authorizationFor(feed ?: "")

    /**
     * Basic credentials for [url], only when it shares the feed's origin and
     * the credentials were saved for that same origin. Feed and credentials
     * are taken from one snapshot, so they always belong to one generation.
     */
    fun authorizationFor(url: String): String? =
        runCatching {
            val s = snapshot() ?: return@runCatching null
            val feed = s.feed.takeIf(String::isNotEmpty)
                ?.takeIf(PrivateChannel::feedValid) ?: return@runCatching null
            val feedOrigin = PrivateChannel.originOf(feed)
            val urlOrigin = PrivateChannel.originOf(url)
            // All three origins must agree. For example, credentials saved for one origin are
            // refused while the feed points at another, and a url on a third origin gets none even
            // when the other two match.
            if (s.credentialOrigin.isEmpty() ||
                feedOrigin == null ||
                s.credentialOrigin != feedOrigin ||
                urlOrigin != feedOrigin
            ) {
                return@runCatching null
            }
            // hook run between the origin check and building the credentials
            afterOriginCheck()
            // Stored credentials are checked against the policy again at use, and failing ones
            // yield null.
            if (PrivateChannel.credentialsValid(s.user, s.key)) {
                Credentials.basic(s.user, s.key)
            } else {
                null
            }
        }.getOrNull()

    /** Empty user and key save the feed without new credentials; stored
     * credentials are kept only when the origin stays the same. */
    fun configure(feedAddress: String, user: String, key: String): Boolean {
        // An invalid address returns false before anything is cancelled or written.
        val feed = PrivateChannel.canonicalFeed(feedAddress.trim()) ?: return false
        // Either field being non-empty means new credentials, and then both must pass together.
        val credentials = user.isNotEmpty() || key.isNotEmpty()
        if (credentials && !PrivateChannel.credentialsValid(user, key)) return false
        val origin = PrivateChannel.originOf(feed) ?: return false
        // Cancels before the write, even when the write then fails.
        UpdateSession.cancel()
        // Feed, revision and credentials change in one commit under the store lock.
        return synchronized(LOCK) {
            runCatching {
                // These returns leave configure directly, since synchronized and runCatching are
                // inline.
                val p = prefs ?: return false
                // This re-enters LOCK through snapshot(); JVM monitors are reentrant, so it does
                // not deadlock.
                val cur = snapshotOrRecover() ?: return false
                p
                    .edit()
                    .putString("feed", feed)
                    // every write advances the revision
                    .putLong("revision", cur.revision + 1)
                    .apply {
                        when {
                            credentials -> {
                                putString("user", user)
                                putString("key", key)
                                putString("cred_origin", origin)
                            }
                            // With no new credentials and an unchanged origin, the stored
                            // credentials stay.
                            cur.credentialOrigin != origin -> {
                                // Credentials saved for another origin are dropped.
                                remove("user")
                                remove("key")
                                remove("cred_origin")
                            }
                        }
                    }.commit()
            }.getOrDefault(false)
        }
    }

    fun disconnect(): Boolean {
        UpdateSession.cancel()
        return synchronized(LOCK) {
            runCatching {
                val cur = snapshotOrRecover() ?: return false
                val p = prefs ?: return false
                p
                    .edit()
                    .remove("feed")
                    .remove("user")
                    .remove("key")
                    .remove("cred_origin")
                    // advance the revision in the same commit
                    .putLong("revision", cur.revision + 1)
                    .commit()
            }.getOrDefault(false)
        }
    }

    internal companion object {
        /** Guards every read and write of the store. */
        private val LOCK = Any()

        /**
         * Volatile so a replaced hook is seen by threads calling authorizationFor.
         */
        @Volatile
        internal var afterOriginCheck: () -> Unit = {}

        /** Whether the user and key pass the credential policy. */
        fun valid(
            user: String,
            key: String,
        ): Boolean = PrivateChannel.credentialsValid(user, key)
    }
}
