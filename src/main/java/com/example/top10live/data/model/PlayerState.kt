package com.example.top10live.data.model

// UI State Models
enum class PlayerState {
    /**
     * Declaration order fixes each ordinal; reordering changes ordinal and compareTo results.
     */
    IDLE,
    BUFFERING,
    READY,
    ENDED,
    ERROR
}
