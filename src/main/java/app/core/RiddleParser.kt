/*
 * loadRiddles reads the whole asset as UTF-8 text and parses it with JSONArray. It maps each
 * object to a new Riddle whose id stays 0, so Room generates the id on insert. A missing key
 * throws JSONException, and no list is returned.
 */
package app.core

import android.content.Context
import com.alvatix.kxmyhj.database.Riddle
import org.json.JSONArray

/**
 * Reads an asset holding a JSON array of {"subject", "correctStr", "tips"} objects, in file order.
 */
object RiddleParser {
    fun loadRiddles(context: Context, fileName: String): List<Riddle> {
        val array = JSONArray(context.assets.open(fileName).bufferedReader().use { it.readText() })
        return List(array.length()) {
            val item = array.getJSONObject(it)
            Riddle().apply {
                subject = item.getString("subject")
                correctStr = item.getString("correctStr")
                tips = item.getString("tips")
            }
        }
    }
}
