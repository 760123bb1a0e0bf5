/*
 * Caches lookup results per UID until they expire, then calls lookup again; the one synchronized
 * method guards the insertion-ordered map.
 */
package com.alrivio.vpn

/** Small, time-bounded mapping of Android UIDs to package names. */
class UidPackageCache(
    private val now: () -> Long,
    private val lookup: (Int) -> List<String>,
    private val lifetimeMillis: Long = 5_000L,
    private val capacity: Int = 128,
) {
    private data class Entry(val expires: Long, val packages: List<String>)

    private val entries = LinkedHashMap<Int, Entry>()

    @Synchronized
    fun packages(uid: Int): List<String> {
        val current = now()
        entries[uid]?.takeIf { current < it.expires }?.let { return it.packages }
        /**
         * Removing first puts the refreshed entry at the end of insertion order, so eviction
         * treats it as newest.
         */
        entries.remove(uid)
        val names = lookup(uid).toList()
        /**
         * Empty results are not cached, so they are looked up again on the next call.
         */
        if (names.isEmpty()) return names

        // Evict the oldest inserted entry when full.
        if (entries.size >= capacity) {
            entries.remove(entries.keys.first())
        }
        entries[uid] = Entry(current + lifetimeMillis, names)
        return names
    }
}
