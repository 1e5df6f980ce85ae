package com.example.top10live.data.repository

import com.google.firebase.database.DataSnapshot
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array yields an empty list. Elements that are null or not objects are dropped.
 */
fun JSONArray?.toObjectList(): List<JSONObject> {
    if (this == null) return emptyList()
    val result = mutableListOf<JSONObject>()
    for (i in 0 until length()) {
        optJSONObject(i)?.let { result.add(it) }
    }
    return result
}

fun DataSnapshot.toDocuments(): List<JSONObject> {
    if (!exists()) return emptyList()
    val result = mutableListOf<JSONObject>()
    for (child in children) {
        val value = child.value
        // Children whose value is not a map, such as primitives or lists, are skipped.
        val map = value as? Map<*, *> ?: continue
        val json = JSONObject(map)
        val id = child.key ?: ""
        // The node key overwrites any stored "id" field.
        json.put("id", id)
        result.add(json)
    }
    return result
}

fun DataSnapshot.toDocument(): JSONObject? {
    val value = this.value
    val map = value as? Map<*, *> ?: return null
    val json = JSONObject(map)
    return json
}
