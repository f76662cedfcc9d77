/*
 * Maps nonzero Long keys to Int values in a linear-probing table sized to a power of two, so mask
 * wraps the indexes. A zero in keys marks an empty slot, which is why put rejects key 0 and get
 * returns 0 for a missing key; a stored 0 reads the same as absence. The table doubles once size
 * reaches resizeAt, and entries are never removed.
 */
package priv.seventeen.artist.redact.dictionary

/** Open-addressing map from a primitive key to an integer. The all-zero key is reserved. */
internal class LongIntHashMap(expectedSize: Int) {
    private var keys = LongArray(tableSize(expectedSize))
    private var values = IntArray(keys.size)
    private var mask = keys.size - 1
    private var size = 0
    private var resizeAt = (keys.size * LOAD_FACTOR).toInt()

    operator fun get(key: Long): Int {
        var index = mix(key) and mask
        // The loop ends because the load factor keeps empty slots in the table.
        while (true) {
            val candidate = keys[index]
            if (candidate == 0L) return 0
            if (candidate == key) return values[index]
            index = (index + 1) and mask
        }
    }

    fun put(key: Long, value: Int) {
        require(key != 0L) { "Zero is reserved as the empty key" }
        // Checked before inserting; updating an existing key does not change size.
        if (size >= resizeAt) resize()
        insert(key, value, keys, values, mask)
    }

    private fun insert(key: Long, value: Int, targetKeys: LongArray, targetValues: IntArray, targetMask: Int) {
        var index = mix(key) and targetMask
        while (true) {
            val candidate = targetKeys[index]
            if (candidate == 0L) {
                targetKeys[index] = key
                targetValues[index] = value
                size++
                return
            }
            if (candidate == key) {
                targetValues[index] = value
                return
            }
            index = (index + 1) and targetMask
        }
    }

    private fun resize() {
        val oldKeys = keys
        val oldValues = values
        keys = LongArray(oldKeys.size shl 1)
        values = IntArray(keys.size)
        mask = keys.size - 1
        resizeAt = (keys.size * LOAD_FACTOR).toInt()
        // Reset because insert counts each reinserted key again.
        size = 0
        oldKeys.indices.forEach { index ->
            if (oldKeys[index] != 0L) insert(oldKeys[index], oldValues[index], keys, values, mask)
        }
    }

    private fun tableSize(expected: Int): Int {
        var capacity = 16
        // Example: expected 20 gives 20 / 0.67 = 29.85, truncated to 29, plus 1 is 30, so capacity
        // is 32 and resizeAt is 21.
        val required = (expected.coerceAtLeast(1) / LOAD_FACTOR).toInt() + 1
        while (capacity < required) capacity = capacity shl 1
        return capacity
    }

    private fun mix(value: Long): Int {
        var mixed = value
        mixed = (mixed xor (mixed ushr 33)) * -0xae502812aa7333L
        mixed = (mixed xor (mixed ushr 33)) * -0x3b314601e57a13adL
        mixed = mixed xor (mixed ushr 33)
        return mixed.toInt()
    }

    private companion object {
        const val LOAD_FACTOR = 0.67
    }
}
