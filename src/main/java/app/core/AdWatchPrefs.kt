/*
 * recordAdWatch reads the stored count, adds one and commits it synchronously. Only the step that
 * lands on exactly 30 writes goal_time, so later calls keep that first stamp.
 */
package app.core

import android.content.Context
import app.about.nowText

/**
 * The lasting count of watched videos, kept in the SharedPreferences file "ad_watch" with the
 * time at which the count reached 30.
 */
object AdWatchPrefs {
    private val prefs get() = AppContext.appContext.getSharedPreferences("ad_watch", Context.MODE_PRIVATE)

    fun getWatchCount(): Int = prefs.getInt("count", 0)

    fun recordAdWatch() {
        val count = getWatchCount() + 1
        val editor = prefs.edit().putInt("count", count)
        if (count == 30) editor.putString("goal_time", nowText())
        editor.commit()
    }

    /**
     * Holds an empty string until the 30th watch has been recorded.
     */
    val goalReachedTime: String
        get() = prefs.getString("goal_time", "")!!
}
