package app.core

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private val Context.settings by preferencesDataStore("settings")

/**
 * The app's one Preferences DataStore, in the file datastore/settings.preferences_pb.
 */
object DataStoreHolder {
    fun dataStore(context: Context): DataStore<Preferences> = context.settings
}
