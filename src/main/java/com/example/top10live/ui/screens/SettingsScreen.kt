/*
 * Shows a scrollable settings list under the shared TopHeader, reading current values from
 * AppSettings and writing changes back through its update methods. Switch rows change a setting at
 * once, while other rows set openDialog; the when block after the column turns that value into a
 * dialog, and setting it back to null closes it. ChoiceDialog is generic over the option type, so
 * theme, language and quality all reuse one radio list built from ChoiceRow. Data saver and
 * quality changes also call onPlayerSettingsChanged so the caller can reapply player settings. The
 * clear-cache row goes through clearAppCache and formatBytes to build its toast.
 */
package com.example.top10live.ui.screens

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.Coil
import com.example.R
import com.example.top10live.data.config.AppLanguage
import com.example.top10live.data.config.AppSettings
import com.example.top10live.data.config.AppThemeMode
import com.example.top10live.data.config.StreamQuality
import com.example.top10live.data.model.ScreenRoute
import com.example.top10live.ui.components.Top10Icons
import com.example.top10live.ui.components.TopHeader
import com.example.ui.theme.brandGold
import com.example.ui.theme.dividerColor
import com.example.ui.theme.navyBackground
import com.example.ui.theme.navySurface
import com.example.ui.theme.navySurfaceVariant
import com.example.ui.theme.onBrand
import com.example.ui.theme.pureWhite
import com.example.ui.theme.textMuted
import java.util.Locale

/**
 * Lists the dialogs the screen can open. openDialog holds a single one of these or null, so at
 * most one dialog is shown at a time.
 */
private enum class SettingsDialog { THEME, LANGUAGE, QUALITY, ABOUT }

/**
 * Most parameters are passed straight to TopHeader. onPlayerSettingsChanged defaults to a no-op,
 * so callers without a player can leave it out.
 */
@Composable
fun SettingsScreen(
    onlineUsersCount: Int,
    isSearchOpen: Boolean,
    searchQuery: String,
    currentRoute: ScreenRoute,
    onToggleSearch: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onNavigateFavorites: () -> Unit,
    onNavigateHome: () -> Unit,
    onBack: () -> Unit,
    onPlayerSettingsChanged: () -> Unit = {}
) {
    // While this composable is in composition, the system back gesture goes to onBack instead of
    // the default handling.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // Plain remember keeps the open dialog across recompositions but not across activity
    // recreation, so after the language switch below recreates the activity it starts again at
    // null.
    var openDialog by remember { mutableStateOf<SettingsDialog?>(null) }
    val scrollState = rememberScrollState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(navyBackground)
            .testTag("settings_screen")
    ) {
        TopHeader(
            onlineUsersCount = onlineUsersCount,
            isSearchOpen = isSearchOpen,
            searchQuery = searchQuery,
            currentRoute = currentRoute,
            onToggleSearch = onToggleSearch,
            onSearchQueryChange = onSearchQueryChange,
            onNavigateFavorites = onNavigateFavorites,
            onNavigateHome = onNavigateHome
        )

        // Only this inner column scrolls. TopHeader sits outside it, so the header stays fixed
        // while the rows move.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            Text(
                text = stringResource(R.string.settings_title),
                color = pureWhite,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Theme (dialog)
            SettingsRowItem(
                icon = Icons.Filled.Settings,
                iconBg = Color(0xFF1E293B),
                title = stringResource(R.string.settings_theme),
                subtitle = when (AppSettings.themeMode) {
                    // This when is an expression over the enum with no else branch, so adding a
                    // new AppThemeMode without a label here fails to compile.
                    AppThemeMode.DARK -> stringResource(R.string.settings_theme_dark)
                    AppThemeMode.LIGHT -> stringResource(R.string.settings_theme_light)
                    AppThemeMode.SYSTEM -> stringResource(R.string.settings_theme_system)
                },
                onClick = { openDialog = SettingsDialog.THEME }
            )
            HorizontalDivider(thickness = 1.dp, color = dividerColor)

            // Language (dialog)
            SettingsRowItem(
                icon = Top10Icons.liveTv,
                iconBg = Color(0xFF0284C7),
                title = stringResource(R.string.settings_language),
                subtitle = AppSettings.language.label,
                onClick = { openDialog = SettingsDialog.LANGUAGE }
            )
            HorizontalDivider(thickness = 1.dp, color = dividerColor)

            // Notifications
            SettingsSwitchRowItem(
                icon = Icons.Filled.Notifications,
                iconBg = Color(0xFFF97316),
                title = stringResource(R.string.settings_notifications),
                subtitle = stringResource(R.string.settings_notifications_sub),
                checked = AppSettings.notifications,
                onCheckedChange = { AppSettings.updateNotifications(it) }
            )
            HorizontalDivider(thickness = 1.dp, color = dividerColor)

            // Stream quality (dialog) — also applied to the live player
            SettingsRowItem(
                icon = Icons.Filled.PlayArrow,
                iconBg = Color(0xFF2563EB),
                title = stringResource(R.string.settings_stream_quality),
                subtitle = if (AppSettings.dataSaver) stringResource(R.string.quality_forced_480) else when (AppSettings.quality) {
                    // These branches are reached only when dataSaver is false. With data saver on,
                    // the subtitle always shows the forced-480 text, whatever quality is stored.
                    StreamQuality.AUTO -> stringResource(R.string.quality_auto)
                    StreamQuality.P480 -> stringResource(R.string.quality_480)
                    StreamQuality.P720 -> stringResource(R.string.quality_720)
                    StreamQuality.P1080 -> stringResource(R.string.quality_1080)
                },
                onClick = { openDialog = SettingsDialog.QUALITY }
            )
            HorizontalDivider(thickness = 1.dp, color = dividerColor)

            // Auto-reconnect
            SettingsSwitchRowItem(
                icon = Icons.Filled.Refresh,
                iconBg = Color(0xFF10B981),
                title = stringResource(R.string.settings_auto_reconnect),
                subtitle = stringResource(R.string.settings_auto_reconnect_sub),
                checked = AppSettings.autoReconnect,
                onCheckedChange = { AppSettings.updateAutoReconnect(it) }
            )
            HorizontalDivider(thickness = 1.dp, color = dividerColor)

            // Data saver — forces SD
            SettingsSwitchRowItem(
                icon = Icons.Filled.Star,
                iconBg = Color(0xFF8B5CF6),
                title = stringResource(R.string.settings_data_saver),
                subtitle = stringResource(R.string.settings_data_saver_sub),
                checked = AppSettings.dataSaver,
                onCheckedChange = {
                    AppSettings.updateDataSaver(it)
                    onPlayerSettingsChanged()
                }
            )
            HorizontalDivider(thickness = 1.dp, color = dividerColor)

            // Clear cache
            SettingsRowItem(
                icon = Icons.Filled.Delete,
                iconBg = Color(0xFF059669),
                title = stringResource(R.string.settings_clear_cache),
                subtitle = stringResource(R.string.settings_clear_cache_sub),
                onClick = {
                    val freed = clearAppCache(context)
                    Toast.makeText(
                        context,
                        context.getString(R.string.cache_cleared, formatBytes(freed)),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            )
            HorizontalDivider(thickness = 1.dp, color = dividerColor)

            // About (dialog)
            SettingsRowItem(
                icon = Icons.Filled.Info,
                iconBg = Color(0xFF0EA5E9),
                title = stringResource(R.string.settings_about),
                subtitle = "Version 1.0",
                onClick = { openDialog = SettingsDialog.ABOUT }
            )

            // Adds 80dp of empty space after the last row, at the end of the scrolling content.
            Spacer(modifier = Modifier.height(80.dp))
        }
    }

    // --- Dialogs ---
    when (openDialog) {
        // Choosing an option saves it and closes the dialog. Picking the mode that is already
        // selected still calls updateThemeMode.
        SettingsDialog.THEME -> ChoiceDialog(
            title = stringResource(R.string.settings_theme),
            options = listOf(
                AppThemeMode.DARK to stringResource(R.string.settings_theme_dark),
                AppThemeMode.LIGHT to stringResource(R.string.settings_theme_light),
                AppThemeMode.SYSTEM to stringResource(R.string.settings_theme_system)
            ),
            selected = AppSettings.themeMode,
            onDismiss = { openDialog = null },
            onSelect = { AppSettings.updateThemeMode(it); openDialog = null }
        )

        // The labels are literal strings rather than resources, so each language name appears in
        // its own script whatever the current locale is.
        SettingsDialog.LANGUAGE -> ChoiceDialog(
            title = stringResource(R.string.settings_language),
            options = listOf(
                AppLanguage.BENGALI to "বাংলা",
                AppLanguage.ENGLISH to "English"
            ),
            selected = AppSettings.language,
            onDismiss = { openDialog = null },
            onSelect = {
                openDialog = null
                if (it != AppSettings.language) {
                    // The setting is saved only if the choice differs, and only then is the
                    // hosting activity recreated so its resources reload in the new language. If
                    // the context is not an Activity, the safe cast yields null: the setting is
                    // saved but nothing is recreated. The dialog is closed first, before either
                    // step.
                    AppSettings.updateLanguage(it)
                    (context as? Activity)?.recreate()
                }
            }
        )

        // The order is update, then notify, then close. Because updateQuality runs before
        // onPlayerSettingsChanged, the caller reads the new quality when it reacts.
        SettingsDialog.QUALITY -> ChoiceDialog(
            title = stringResource(R.string.settings_stream_quality),
            options = listOf(
                StreamQuality.AUTO to stringResource(R.string.quality_auto),
                StreamQuality.P480 to stringResource(R.string.quality_480),
                StreamQuality.P720 to stringResource(R.string.quality_720),
                StreamQuality.P1080 to stringResource(R.string.quality_1080)
            ),
            selected = AppSettings.quality,
            onDismiss = { openDialog = null },
            onSelect = {
                AppSettings.updateQuality(it)
                onPlayerSettingsChanged()
                openDialog = null
            }
        )

        // This dialog offers no choice. The OK button and a dismiss request outside the dialog
        // both just clear openDialog.
        SettingsDialog.ABOUT -> AlertDialog(
            containerColor = navySurface,
            titleContentColor = pureWhite,
            textContentColor = textMuted,
            onDismissRequest = { openDialog = null },
            confirmButton = {
                TextButton(onClick = { openDialog = null }) {
                    Text(stringResource(R.string.dialog_ok), color = brandGold)
                }
            },
            title = {
                Text(text = stringResource(R.string.settings_about), fontWeight = FontWeight.Bold)
            },
            text = {
                Text(text = stringResource(R.string.about_body))
            }
        )

        // With null meaning no dialog, this explicit branch keeps the when exhaustive over the
        // nullable SettingsDialog value.
        null -> Unit
    }
}

/**
 * The option whose value equals selected (by ==) is marked. If none is equal, no row is marked.
 * The dialog's only button is Cancel, which calls onDismiss. A choice is made by tapping a row,
 * which calls onSelect, and closing after a selection is left to the caller's onSelect.
 */
@Composable
private fun <T> ChoiceDialog(
    title: String,
    options: List<Pair<T, String>>,
    selected: T,
    onDismiss: () -> Unit,
    onSelect: (T) -> Unit
) {
    AlertDialog(
        containerColor = navySurface,
        titleContentColor = pureWhite,
        textContentColor = pureWhite,
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.dialog_cancel), color = brandGold)
            }
        },
        title = {
            Text(text = title, fontWeight = FontWeight.Bold)
        },
        text = {
            Column {
                // Each Pair is destructured into the value passed back to onSelect and the label
                // shown to the user.
                options.forEach { (value, label) ->
                    ChoiceRow(
                        label = label,
                        selected = value == selected,
                        onClick = { onSelect(value) }
                    )
                }
            }
        }
    )
}

/**
 * The row and its RadioButton share the same onClick, so tapping either the text or the button
 * selects the option. clip comes before clickable so the press ripple follows the rounded corners.
 */
@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // Modifier order matters here: padding comes after clickable, so the padded area is also part
    // of the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(
            selected = selected,
            onClick = onClick,
            colors = RadioButtonDefaults.colors(
                selectedColor = brandGold,
                unselectedColor = textMuted
            )
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = label,
            color = if (selected) brandGold else pureWhite,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}

/**
 * The whole row is one click target. The trailing arrow is only decoration, with no handler of its
 * own.
 */
@Composable
fun SettingsRowItem(
    icon: ImageVector,
    iconBg: Color,
    title: String,
    subtitle: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) gives the icon and text all the width left after the arrow, and SpaceBetween
        // pushes the arrow to the end edge.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(iconBg),
                contentAlignment = Alignment.Center
            ) {
                // The row title doubles as the icon's contentDescription, so accessibility
                // services announce the setting's name for the icon.
                Icon(
                    imageVector = icon,
                    contentDescription = title,
                    modifier = Modifier.size(22.dp),
                    tint = onBrand
                )
            }

            Spacer(modifier = Modifier.width(14.dp))

            Column {
                Text(
                    text = title,
                    color = pureWhite,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = subtitle,
                    color = textMuted,
                    fontSize = 12.sp
                )
            }
        }

        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = "Arrow Right",
            modifier = Modifier.size(22.dp),
            tint = textMuted
        )
    }
}

/**
 * Unlike SettingsRowItem, the row itself has no clickable modifier, so only the Switch toggles the
 * setting. checked comes from the caller, so the switch only moves when the value passed in
 * changes on a later recomposition.
 */
@Composable
fun SettingsSwitchRowItem(
    icon: ImageVector,
    iconBg: Color,
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(iconBg),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = title,
                    modifier = Modifier.size(22.dp),
                    tint = onBrand
                )
            }

            Spacer(modifier = Modifier.width(14.dp))

            Column {
                Text(
                    text = title,
                    color = pureWhite,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = subtitle,
                    color = textMuted,
                    fontSize = 12.sp
                )
            }
        }

        // onCheckedChange receives the requested new state, for example true when the switch is
        // tapped while off. The caller decides what to store.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = onBrand,
                checkedTrackColor = Color(0xFF2563EB),
                uncheckedThumbColor = textMuted,
                uncheckedTrackColor = navySurfaceVariant
            )
        )
    }
}

/** Clears Coil's image caches and the app cache dir. Returns the size of Coil's disk cache before clearing. */
private fun clearAppCache(context: Context): Long {
    // Only the Coil disk cache size adds to this total. Files deleted from cacheDir below are not
    // counted.
    var freed = 0L
    // Each step has its own try, so a failure while clearing Coil still lets the cacheDir deletion
    // run. Errors are swallowed, and freed keeps whatever was counted before the failure.
    try {
        val loader = Coil.imageLoader(context)
        // The size is read before the caches are cleared. If no disk cache is configured, it
        // contributes 0.
        freed += loader.diskCache?.size ?: 0L
        loader.memoryCache?.clear()
        loader.diskCache?.clear()
    } catch (_: Throwable) {
    }
    try {
        // Deletes each child of cacheDir recursively but keeps the directory itself. If listFiles
        // returns null, nothing is deleted.
        context.cacheDir?.listFiles()?.forEach { it.deleteRecursively() }
    } catch (_: Throwable) {
    }
    return freed
}

/**
 * Uses decimal units (1000, not 1024). For example, 1_500_000 gives "1.5 MB", 2_345 gives "2 KB"
 * because %.0f rounds, 999 gives "999 B" and 0 gives "0 B". A value such as 999_600 rounds to
 * "1000 KB", since it stays under the MB threshold. Locale.US gives a dot separator and ASCII
 * digits whatever the app language is.
 */
private fun formatBytes(bytes: Long): String = when {
    bytes >= 1_000_000 -> String.format(Locale.US, "%.1f MB", bytes / 1_000_000.0)
    bytes >= 1_000 -> String.format(Locale.US, "%.0f KB", bytes / 1_000.0)
    else -> "$bytes B"
}
