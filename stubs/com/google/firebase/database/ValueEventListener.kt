// Stand-in for the Firebase Realtime Database client: listener, error and server value types.
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

/**
 * Holds only a message, unlike Firebase's.
 */
class DatabaseError(val message: String)

object ServerValue {
    /** Placeholder that the database replaces with the time of the write. */
    @JvmField
    val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
}
