/*
 * Shared helpers for the Robolectric tests: filling and reading the database, resetting the
 * settings singletons, and starting the app either as an activity or as a bare view model.
 * Everything started is recorded in the file-level lists so that closeApps can end it from @After.
 * launchApp and startViewModel both call freshSettings before writing, so the settings are read
 * again from the current test's application.
 */
package com.example

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.test.core.app.ActivityScenario
import com.example.top10live.data.config.ApiConfig
import com.example.top10live.data.config.AppSettings
import com.example.top10live.ui.MainViewModel
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Writes JSON into the Firebase stand-in at [path] the way an admin fills the database. */
fun writeFirebase(json: String, path: String = "") {
    val root = FirebaseDatabase.getInstance().reference
    (if (path.isEmpty()) root else root.child(path)).setValue(jsonValue(JSONObject(json)))
}

/** Reads the stand-in's value at [path] as a listener sees it. */
fun readFirebase(path: String): Any? {
    var value: Any? = null
    val ref = FirebaseDatabase.getInstance().reference.child(path)
    val listener = ref.addValueEventListener(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
        override fun onCancelled(error: DatabaseError) {}
    })
    // The value arrives through a main-looper callback, so idling the looper before removing the
    // listener is what fills it; null is returned if no callback ran.
    shadowOf(Looper.getMainLooper()).idle()
    ref.removeEventListener(listener)
    return value
}

/** Drops the settings singletons' hold on an earlier test's app, as a new process would. */
fun freshSettings() {
    for (holder in listOf(AppSettings::class.java, ApiConfig::class.java)) {
        // prefs is a static field, hence the null receiver; after this the holder must be set up
        // again before it is used, as ScreensTest does with AppSettings.init.
        holder.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
    }
}

private val launched = mutableListOf<ActivityScenario<MainActivity>>()
private val stores = mutableListOf<ViewModelStore>()

/** Fills the database with [json] and starts the app as a user does; [closeApps] ends it. */
fun launchApp(json: String): Pair<ActivityScenario<MainActivity>, MainViewModel> {
    freshSettings()
    writeFirebase(json)
    val scenario = ActivityScenario.launch(MainActivity::class.java).also { launched += it }
    lateinit var viewModel: MainViewModel
    // ViewModelProvider on the activity returns the same instance the activity itself obtains for
    // this class.
    scenario.onActivity { viewModel = ViewModelProvider(it)[MainViewModel::class.java] }
    return scenario to viewModel
}

/** Closes the activities and view models a test started, so that their compositions and players
 * do not run on into the next test. */
fun closeApps() {
    // runCatching lets every scenario be closed even if one close throws; clearing a store cancels
    // its view models' viewModelScope.
    launched.forEach { runCatching { it.close() } }
    launched.clear()
    stores.forEach { it.clear() }
    stores.clear()
}

/** Fills the database with [json] and starts the view model alone, its derived flows collected. */
fun startViewModel(json: String): MainViewModel {
    freshSettings()
    writeFirebase(json)
    val store = ViewModelStore().also { stores += it }
    val factory = ViewModelProvider.AndroidViewModelFactory(ApplicationProvider.getApplicationContext())
    val viewModel = ViewModelProvider(store, factory)[MainViewModel::class.java]
    // No screen collects these flows here, so these empty collectors keep them subscribed while
    // the tests read their values.
    viewModel.viewModelScope.launch { viewModel.categories.collect {} }
    viewModel.viewModelScope.launch { viewModel.filteredChannels.collect {} }
    // Runs pending main-looper work so the initial load has settled before the view model is
    // returned.
    shadowOf(Looper.getMainLooper()).idle()
    return viewModel
}

/** Every view of [T] in the activity's window, such as the WebViews and ad views inside Compose. */
inline fun <reified T : View> ActivityScenario<MainActivity>.views(): List<T> {
    // The walk goes one tree level at a time, each level being the children of the one before;
    // takeIf ends the sequence at the first empty level, and flatten also includes the decor view
    // itself.
    var found = emptyList<T>()
    onActivity { activity ->
        found = generateSequence(listOf(activity.window.decorView)) { level ->
            level.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }
                .takeIf { it.isNotEmpty() }
        }.flatten().filterIsInstance<T>().toList()
    }
    return found
}

/**
 * Turns parsed org.json values into plain Kotlin maps and lists; JSONObject.NULL becomes null, and
 * numbers, strings and booleans pass through as parsed.
 */
private fun jsonValue(v: Any?): Any? = when (v) {
    is JSONObject -> v.keys().asSequence().associateWith { jsonValue(v.get(it)) }
    is JSONArray -> (0 until v.length()).map { jsonValue(v.get(it)) }
    JSONObject.NULL -> null
    else -> v
}
