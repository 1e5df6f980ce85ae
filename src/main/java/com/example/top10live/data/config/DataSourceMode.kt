package com.example.top10live.data.config

/** কোন সোর্স থেকে অ্যাপের ডেটা আসবে। */
enum class DataSourceMode {
    FIREBASE,
    SERVER,
}
