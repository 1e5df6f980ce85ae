package com.example

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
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
    shadowOf(Looper.getMainLooper()).idle()
    ref.removeEventListener(listener)
    return value
}

/** Drops the settings singletons' hold on an earlier test's app, as a new process would. */
fun freshSettings() {
    for (holder in listOf(AppSettings::class.java, ApiConfig::class.java)) {
        holder.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
    }
}

/** Fills the database with [json] and starts the app as a user does. */
fun launchApp(json: String): Pair<ActivityScenario<MainActivity>, MainViewModel> {
    freshSettings()
    writeFirebase(json)
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    lateinit var viewModel: MainViewModel
    scenario.onActivity { viewModel = ViewModelProvider(it)[MainViewModel::class.java] }
    return scenario to viewModel
}

/** Fills the database with [json] and starts the view model alone, its derived flows collected. */
fun startViewModel(json: String): MainViewModel {
    freshSettings()
    writeFirebase(json)
    val viewModel = MainViewModel(ApplicationProvider.getApplicationContext())
    viewModel.viewModelScope.launch { viewModel.categories.collect {} }
    viewModel.viewModelScope.launch { viewModel.filteredChannels.collect {} }
    shadowOf(Looper.getMainLooper()).idle()
    return viewModel
}

private fun jsonValue(v: Any?): Any? = when (v) {
    is JSONObject -> v.keys().asSequence().associateWith { jsonValue(v.get(it)) }
    is JSONArray -> (0 until v.length()).map { jsonValue(v.get(it)) }
    JSONObject.NULL -> null
    else -> v
}
