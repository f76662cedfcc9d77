/*
 * Keeps hashes of whole texts in a concurrent set, with a queue of insertion order so that trim
 * evicts the oldest hashes once the set outgrows maximumSize.
 */
package priv.seventeen.artist.redact.dictionary

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Thread-safe set of content hashes, bounded by evicting the oldest entries first.
 */
class ExactContentCache(private val maximumSize: Int) {
    private val values = ConcurrentHashMap.newKeySet<ContentHash>()
    private val insertionOrder = ConcurrentLinkedQueue<ContentHash>()

    fun contains(content: String): Boolean = ContentHash.ofText(content) in values

    fun add(content: String): ContentHash = ContentHash.ofText(content).also(::add)

    fun add(hash: ContentHash) {
        // Only a newly added hash is queued, so a repeated add neither duplicates it in the queue
        // nor renews its age.
        if (values.add(hash)) {
            insertionOrder += hash
            trim()
        }
    }

    private fun trim() {
        while (values.size > maximumSize) {
            val oldest = insertionOrder.poll() ?: return
            values.remove(oldest)
        }
    }
}
