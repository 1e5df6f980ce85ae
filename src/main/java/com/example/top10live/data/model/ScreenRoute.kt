/*
 * Names each screen of the app as one enum constant.
 */
package com.example.top10live.data.model

// Screen routes
enum class ScreenRoute {
    HOME,
    CATEGORIES,
    FAVORITES,
    RECENTLY,
    LINKS,
    WEB_LINK,
    SEARCH,
    CHANNEL_PLAYER,
    SETTINGS,
    FULLSCREEN_PLAYER,
    TV_INTERFACE
}
