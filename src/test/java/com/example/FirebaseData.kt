package com.example

import com.google.firebase.database.FirebaseDatabase
import org.json.JSONArray
import org.json.JSONObject

/** Writes JSON into the Firebase stand-in at [path] the way an admin fills the database. */
fun writeFirebase(json: String, path: String = "") {
    val root = FirebaseDatabase.getInstance().reference
    (if (path.isEmpty()) root else root.child(path)).setValue(jsonValue(JSONObject(json)))
}

private fun jsonValue(v: Any?): Any? = when (v) {
    is JSONObject -> v.keys().asSequence().associateWith { jsonValue(v.get(it)) }
    is JSONArray -> (0 until v.length()).map { jsonValue(v.get(it)) }
    JSONObject.NULL -> null
    else -> v
}
