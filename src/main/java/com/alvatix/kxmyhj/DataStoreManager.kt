/*
 * Reads and writes single boolean, int and string values in the Preferences DataStore that
 * DataStoreHolder returns for the application context. Each getter moves to the IO dispatcher,
 * reads one snapshot and falls back to the caller's default when the key is missing. Each setter
 * runs one edit that stores one typed key. Callers use the single instance from getInstance and
 * must call from a coroutine.
 */
package com.alvatix.kxmyhj

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import app.core.AppContext
import app.core.DataStoreHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * DataStore 管理类
 */
class DataStoreManager private constructor() {
        
        companion object {
            /**
             * Created eagerly; the constructor is private, so every caller shares this one object.
             */
            private val INSTANCE = DataStoreManager()
            fun getInstance(): DataStoreManager = INSTANCE
        }
    
    /**
     * 获取布尔值
     */
    suspend fun getBoolean(key: String, defaultValue: Boolean): Boolean = withContext(Dispatchers.IO) {
        // first() takes the current snapshot and stops collecting, so changes made later are not
        // seen by this call.
        val preferences = DataStoreHolder.dataStore(AppContext.getAppContext()).data.first()
        // A missing key returns the default; on an empty store, getBoolean("k", true) gives true.
        preferences[booleanPreferencesKey(key)] ?: defaultValue
    }
    
    /**
     * 获取整数值
     */
    suspend fun getInt(key: String, defaultValue: Int): Int = withContext(Dispatchers.IO) {
        val preferences = DataStoreHolder.dataStore(AppContext.getAppContext()).data.first()
        preferences[intPreferencesKey(key)] ?: defaultValue
    }
    
    /**
     * 获取字符串值
     */
    suspend fun getString(key: String, defaultValue: String): String = withContext(Dispatchers.IO) {
        val preferences = DataStoreHolder.dataStore(AppContext.getAppContext()).data.first()
        preferences[stringPreferencesKey(key)] ?: defaultValue
    }
    
    /**
     * 保存布尔值
     */
    suspend fun putBoolean(key: String, value: Boolean) {
        withContext(Dispatchers.IO) {
            // edit suspends until the change is written, so putBoolean returns only after the
            // value is stored.
            DataStoreHolder.dataStore(AppContext.getAppContext()).edit { preferences ->
                preferences[booleanPreferencesKey(key)] = value
            }
        }
    }
    
    /**
     * 保存整数值
     */
    suspend fun putInt(key: String, value: Int) {
        withContext(Dispatchers.IO) {
            DataStoreHolder.dataStore(AppContext.getAppContext()).edit { preferences ->
                preferences[intPreferencesKey(key)] = value
            }
        }
    }
    
    /**
     * 保存字符串值
     */
    suspend fun putString(key: String, value: String) {
        withContext(Dispatchers.IO) {
            DataStoreHolder.dataStore(AppContext.getAppContext()).edit { preferences ->
                preferences[stringPreferencesKey(key)] = value
            }
        }
    }
}
