// Stand-in for the Firebase Realtime Database client: an immutable copy of one node of the tree.
package com.google.firebase.database

class DataSnapshot internal constructor(val key: String?, val value: Any?) {

    fun exists(): Boolean = value != null

    /**
     * Iterates in insertion order; Firebase orders children by key.
     */
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.map { (k, v) -> DataSnapshot(k as String, v) }.orEmpty()

    fun child(path: String): DataSnapshot {
        var node: Any? = value
        for (key in FirebaseDatabase.segments(path)) node = (node as? Map<*, *>)?.get(key)
        return DataSnapshot(FirebaseDatabase.segments(path).lastOrNull(), node)
    }
}
