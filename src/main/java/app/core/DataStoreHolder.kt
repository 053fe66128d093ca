/*
 * dataStore returns the cached store and rebuilds it only when the caller's application context
 * differs from the one it remembers. @Synchronized makes the check and the rebuild one step, so
 * concurrent first calls do not each create a store for the same file.
 */
package app.core

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile

/**
 * The app's one Preferences DataStore, in files/datastore/settings.preferences_pb. It is made again
 * only for another application instance, as each Robolectric test has.
 */
object DataStoreHolder {
    private var app: Context? = null
    private lateinit var store: DataStore<Preferences>

    @Synchronized
    fun dataStore(context: Context): DataStore<Preferences> {
        if (app !== context.applicationContext) {
            app = context.applicationContext
            store = PreferenceDataStoreFactory.create { context.applicationContext.preferencesDataStoreFile("settings") }
        }
        return store
    }
}
