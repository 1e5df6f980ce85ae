// Stand-in for the Firebase Realtime Database client (its server cannot be had here): a small
// in-process tree database with only the members the app calls. Listeners get the current value at
// once and again on every write at, above or below their path, on the main thread as the real
// client delivers them. `.info/connected` always reads true.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper

class FirebaseDatabase private constructor() {
    internal val tree = LinkedHashMap<String, Any?>()
    internal val listeners = mutableListOf<Pair<String, ValueEventListener>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    val reference: DatabaseReference get() = DatabaseReference(this, "")

    /**
     * Ignored; Firebase would cache data on disk.
     */
    fun setPersistenceEnabled(enabled: Boolean) {}

    @Synchronized
    internal fun read(path: String): Any? {
        if (path == ".info/connected") return true
        var node: Any? = tree
        for (key in segments(path)) node = (node as? Map<*, *>)?.get(key) ?: return null
        return copy(node)
    }

    @Synchronized
    internal fun write(path: String, value: Any?) {
        val keys = segments(path)
        val stored = normalise(value)
        if (keys.isEmpty()) {
            tree.clear()
            (stored as? Map<*, *>)?.forEach { (k, v) -> tree[k as String] = v }
        } else {
            var node = tree
            for (key in keys.dropLast(1)) {
                @Suppress("UNCHECKED_CAST")
                node = node.getOrPut(key) { LinkedHashMap<String, Any?>() } as? LinkedHashMap<String, Any?>
                    ?: LinkedHashMap<String, Any?>().also { node[key] = it }
            }
            if (stored == null) node.remove(keys.last()) else node[keys.last()] = stored
        }
        listeners.filter { (p, _) -> !p.startsWith(".info") && (p.startsWith(path) || path.startsWith(p)) }
            .forEach { (p, l) -> deliver(p, l) }
    }

    internal fun deliver(path: String, listener: ValueEventListener) {
        val snapshot = DataSnapshot(path.substringAfterLast('/').ifEmpty { null }, read(path))
        // onCancelled is never called; Firebase calls it when a read is denied.
        mainHandler.post { if (listeners.any { it.second === listener }) listener.onDataChange(snapshot) }
    }

    /** Maps become string-keyed trees, lists index-keyed maps, ints Long, floats Double; the
     * ServerValue.TIMESTAMP placeholder becomes the time of the write. Empty maps delete. */
    private fun normalise(value: Any?): Any? = when (value) {
        // Uses device time; Firebase substitutes the server's clock.
        ServerValue.TIMESTAMP -> System.currentTimeMillis()
        is Map<*, *> -> LinkedHashMap<String, Any?>().apply {
            value.forEach { (k, v) -> normalise(v)?.let { put(k.toString(), it) } }
        }.takeIf { it.isNotEmpty() }
        is List<*> -> normalise(value.withIndex().associate { (i, v) -> i.toString() to v })
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float -> value.toDouble()
        else -> value
    }

    private fun copy(node: Any?): Any? =
        if (node is Map<*, *>) LinkedHashMap<String, Any?>().apply { node.forEach { (k, v) -> put(k as String, copy(v)) } }
        else node

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance

        internal fun segments(path: String) = path.split('/').filter { it.isNotEmpty() }
    }
}
