/*
 * Quality choices with a label and maximum height; AUTO uses zero.
 */
package com.example.top10live.data.config

enum class StreamQuality(val label: String, val maxHeight: Int) {
    AUTO("Auto", 0),
    P480("", 480),
    P720("", 720),
    P1080("", 1080),
}
