/*
 * Holds one category in read-only fields; with no arguments the strings are empty and sortOrder
 * and count are zero.
 */
package com.example.top10live.data.model

data class Category(
    val id: String = "",
    val name: String = "",
    val nameBn: String = "",
    val slug: String = "",
    val sortOrder: Int = 0,
    val count: Int = 0
)
