// Stand-in for the Firebase Realtime Database client: a path into the in-process tree of
// FirebaseDatabase.
package com.google.firebase.database

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: String) {

    fun child(pathString: String): DatabaseReference =
        DatabaseReference(db, FirebaseDatabase.segments("$path/$pathString").joinToString("/"))

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        synchronized(db) { db.listeners += path to listener }
        db.deliver(path, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        // Removes it from every path, unlike Firebase's per-reference removal.
        synchronized(db) { db.listeners.removeAll { it.second === listener } }
    }

    /**
     * Gives Unit; Firebase returns a Task.
     */
    fun setValue(value: Any?) = db.write(path, value)

    fun removeValue() = db.write(path, null)

    /** The in-process database never loses its connection, so nothing queued here ever runs. */
    fun onDisconnect(): OnDisconnect = OnDisconnect()
}

class OnDisconnect internal constructor() {
    fun removeValue() {}
}
