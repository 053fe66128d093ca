/*
 * Collects small Kotlin helpers used across the app: space filtering for EditText and text change
 * callbacks, and Activity and Fragment launch helpers that copy a map of primitive extras into an
 * Intent. It also has coroutine wrappers that switch to the IO, Main or Default dispatchers, view
 * visibility and keyboard helpers, bounds-checked list access and slicing, dp and px conversion,
 * null and boolean control-flow helpers, and regex checks on strings. The functions are
 * independent of each other. The only shared state is the top-level appContext property, which
 * forwards to AppContext.appContext and supplies the display metrics for dpToPx.
 */
package app.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each edit goes through removeSpaces, so only text without spaces remains. The listener stays
 * attached for the life of the EditText.
 */
fun EditText.notSpace() {
    addTextChangedCallback { removeSpaces(this, it) }
}

/**
 * setText here runs inside onTextChanged and fires the watcher again; that second pass finds no
 * space and stops, so the recursion ends after one extra call.
 */
fun removeSpaces(editText: EditText, string: String) {
    if (string.contains(" ")) {
        editText.setText(string.replace(" ", "", true))
        // setText moves the cursor to the start, so it is put back at the end of the edited text.
        editText.setSelection(editText.text.length)
    }
}

fun not(bool: Boolean): Boolean {
    return !bool
}

/**
 * Runs block on Dispatchers.IO with a CoroutineScope receiver. Its result comes back on the
 * caller's dispatcher once withContext resumes.
 */
suspend fun <R>scopedIOThread(block: suspend CoroutineScope.() -> R): R {
    return withContext(Dispatchers.IO, block)
}

/**
 * A null text leaves the field untouched. Otherwise setText fires any attached watchers before the
 * cursor moves to the end.
 */
fun EditText.setTextIfNotNull(text : String?) {
    if (text == null) {
        return
    }
    setText(text)
    setSelection(text.length)
}

/**
 * Only onTextChanged is forwarded, and call receives the whole current text as a String rather
 * than the changed range.
 */
fun EditText.addTextChangedCallback(call : (text: String) -> Unit) {
    addTextChangedListener( object: TextWatcher {
        override fun afterTextChanged(editable: Editable?) {}

        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
            call.invoke(sequence.toString())
        }
    })
}

/**
 * Each value goes through the putExtra overload for its own type: Int, String, Long, Float,
 * Boolean, Double or Char. A null map starts obj with no extras.
 */
fun <T: Any>Activity.startActivityWithExtras(obj: Class<T>, extras: HashMap<String, Any>? = null ) {
    val intent = Intent(this, obj)
    extras?.forEach {
        // Values of any type not listed here are skipped without error and never reach the Intent.
        when (it.value) {
            is Int -> intent.putExtra(it.key, it.value as Int)
            is String -> intent.putExtra(it.key, it.value as String)
            is Long -> intent.putExtra(it.key, it.value as Long)
            is Float -> intent.putExtra(it.key, it.value as Float)
            is Boolean -> intent.putExtra(it.key, it.value as Boolean)
            is Double -> intent.putExtra(it.key, it.value as Double)
            is Char -> intent.putExtra(it.key, it.value as Char)
        }
    }
    this.startActivity(intent)
}

/**
 * Uses the same extra-copying rules as startActivityWithExtras, but the Intent is built from the
 * host activity and started through the fragment.
 */
fun <T: Any>Fragment.startFragmentActivityWithExtras(obj: Class<T>, extras: HashMap<String, Any>? = null ) {
    val intent = Intent(this.activity, obj)
    extras?.forEach {
        when (it.value) {
            is Int -> intent.putExtra(it.key, it.value as Int)
            is String -> intent.putExtra(it.key, it.value as String)
            is Long -> intent.putExtra(it.key, it.value as Long)
            is Float -> intent.putExtra(it.key, it.value as Float)
            is Boolean -> intent.putExtra(it.key, it.value as Boolean)
            is Double -> intent.putExtra(it.key, it.value as Double)
            is Char -> intent.putExtra(it.key, it.value as Char)
        }
    }
    this.startActivity(intent)
}

/**
 * obj is started first and then this activity finishes, so back from the new screen does not
 * return here.
 */
fun <T: Any>Activity.startActivityAndFinish(obj: Class<T>, extras: HashMap<String, Any>? = null ) {
    val intent = Intent(this, obj)
    extras?.forEach {
        when (it.value) {
            is Int -> intent.putExtra(it.key, it.value as Int)
            is String -> intent.putExtra(it.key, it.value as String)
            is Long -> intent.putExtra(it.key, it.value as Long)
            is Float -> intent.putExtra(it.key, it.value as Float)
            is Boolean -> intent.putExtra(it.key, it.value as Boolean)
            is Double -> intent.putExtra(it.key, it.value as Double)
            is Char -> intent.putExtra(it.key, it.value as Char)
        }
    }
    this.startActivity(intent)
    this.finish()
}

fun <T: Any>Fragment.startFragmentActivityAndFinish(obj: Class<T>, extras: HashMap<String, Any>? = null ) {
    val intent = Intent(this.activity, obj)
    extras?.forEach {
        when (it.value) {
            is Int -> intent.putExtra(it.key, it.value as Int)
            is String -> intent.putExtra(it.key, it.value as String)
            is Long -> intent.putExtra(it.key, it.value as Long)
            is Float -> intent.putExtra(it.key, it.value as Float)
            is Boolean -> intent.putExtra(it.key, it.value as Boolean)
            is Double -> intent.putExtra(it.key, it.value as Double)
            is Char -> intent.putExtra(it.key, it.value as Char)
        }
    }
    // The new activity is started before the host closes; if the fragment is detached, finish does
    // nothing.
    this.startActivity(intent)
    activity?.finish()
}

/**
 * Runs block on Dispatchers.IO and suspends until it finishes. Unlike scopedIOThread, it returns
 * nothing.
 */
suspend fun toIo(block: suspend () -> Unit) {
    withContext(Dispatchers.IO) { block() }
}

/**
 * Runs block on Dispatchers.Main and returns to the caller's dispatcher afterwards.
 */
suspend fun toUi(block: suspend () -> Unit) {
    withContext(Dispatchers.Main) { block() }
}

fun Context.showToast(str: String) {
    // Blank strings, including whitespace-only ones, show no toast.
    if(str.isNotBlank()) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Behaves the same as toUi.
 */
suspend fun ui(block: suspend () -> Unit) {
    withContext(Dispatchers.Main) { block() }
}

/**
 * The Main-thread counterpart of ioThread. It hands back the value that block returns.
 */
suspend fun <R>uiThread(block: suspend () -> R): R =
    withContext(Dispatchers.Main) { block() }

fun View.setViewVisibility(show: Boolean, keepSpace: Boolean = false) {
    if (show)
        visibility = View.VISIBLE
    else {
        // keepSpace matters only when hiding: INVISIBLE keeps the layout slot and GONE frees it.
        if (keepSpace)
            visibility = View.INVISIBLE
        else
            visibility = View.GONE
    }
}

/**
 * A null receiver returns null, not an empty string.
 */
fun String?.removeNewlines(): String? {
    // Only "\n" is removed, so a "\r" from "\r\n" stays.
    return this?.replace("\n", "")
}

/**
 * TextView treats null text as empty, so the view shows nothing afterwards.
 */
fun TextView.clearText() {
    text = null
}

// Threads
suspend fun <R>computationThread(block: suspend () -> R): R =
    withContext(Dispatchers.Default) { block() }
// End Threads

fun <T>List<T>.lastIndex(): Int {
    // An empty list returns 0, the same as a one-element list, so check isNotEmpty before indexing
    // with this.
    return if (isNotEmpty()) {
        size-1
    } else {
        0
    }
}

/**
 * Returns null for a negative or too-large index instead of throwing. A null element at a valid
 * index also gives null, so the two cases look the same.
 */
fun <T>List<T>.getOrNull(index : Int): T? {
    return if (isValidIndex(index)) {
        get(index)
    } else {
        null
    }
}

fun pxToDp(px: Int): Int {
    // Resources.getSystem() gives the device density without needing any Context.
    val density = Resources.getSystem().displayMetrics.density
    // This truncates toward zero and uses the system density, e.g. 3 px at density 2.0 gives 1.
    return (px / density).toInt()
}

// Returns the value at the position of the first true judge, or ret if none is true or the sizes differ.
fun <T> firstMatch(judge: Array<Boolean>, value: Array<T>, ret: T): T {
    // When the sizes differ, ret comes back at once even if a true entry exists. For example,
    // judge [true] with values [a, b] returns ret.
    if (judge.size != value.size) {
        return ret
    }
    // counter holds the index of the judge entry being visited, so value[counter] is its partner.
    // For example, judge [false, true, true] with values [a, b, c] returns b.
    var counter = 0
    judge.forEach {
        if (it) {
            return value[counter]
        }
        counter++
    }
    return ret
}

/**
 * Accepts 0 up to size - 1. For example, size 3 accepts 0, 1 and 2 and rejects -1 and 3.
 */
fun <T>List<T>.isValidIndex(index: Int) = this.size > index && index >= 0

/**
 * The metrics come from AppContext.appContext, so that context must be set before the first call.
 */
fun dpToPx(dp: Int): Float {
    // The result keeps the fraction, e.g. 10 dp at density 2.625 gives 26.25.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), AppContext.appContext.resources.displayMetrics)
}

/**
 * A null or empty receiver gives an empty list. startIndex defaults to 0, but endExclusive must
 * always be passed.
 */
fun <T> List<T>?.subListSafe(startIndex: Int = 0, endExclusive: Int) : List<T> {
    if (this == null) {
        return emptyList()
    }
    if (this.isEmpty()) {
        return emptyList()
    }
    // Both ends are clamped to size, e.g. size 3 with (0, 5) yields all three items and (5, 9)
    // none; an equal or reversed range yields an empty list.
    if (startIndex >= endExclusive) {
        return emptyList()
    }
    return if (this.size < endExclusive) {
        this.subList(minOf(startIndex, this.size), this.size)
    } else {
        // In-range slices come straight from subList, so the result is a view backed by the
        // receiver.
        this.subList(startIndex, endExclusive)
    }
}

/**
 * HIDE_NOT_ALWAYS does not hide a keyboard that was shown with SHOW_FORCED.
 */
fun Activity.hideKeyboard() {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow((currentFocus ?: View(this)).windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
}

/**
 * Does nothing while the fragment has no host activity.
 */
fun Fragment.hideKeyboard() {
    activity?.let {
        val imm = it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow((it.currentFocus ?: View(it)).windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }
}

// Control flow
fun ifNotNull(any: Any?, block: () -> Unit) {
    if (any != null) {
        block()
    }
}

fun ifNull(any: Any?, block: () -> Unit) {
    if (any == null) {
        block()
    }
}

fun ifTrue(bool: Boolean?, block: () -> Unit) {
    // A null value is handled like false.
    if (bool == true) {
        block()
    }
}

/**
 * Stops as soon as interrupt returns true, so the item that returned true is the last one visited.
 */
fun <T>Iterable<T>.forEachUntil(interrupt: (T) -> Boolean) {
    for (item in this) {
        val res = interrupt(item)
        if (res) break
    }
}
// End control flow

fun CoroutineScope.io(block: suspend () -> Unit) {
    // The Job is dropped, so this work cannot be awaited or cancelled on its own, only through the
    // scope.
    launch(Dispatchers.IO) { block() }
}

// Threads
suspend fun <R>ioThread(block: suspend () -> R): R =
    withContext(Dispatchers.IO) { block() }


/**
 * The ^ and $ anchors make containsMatchIn test the whole string, so "ab1" fails.
 */
fun String.isLetters(): Boolean {
    // The star lets the empty string match, so "" counts as letters.
    val stringRegex = "^[a-zA-Z]*$"
    return stringRegex.toRegex().containsMatchIn(this)
}

fun String.isLettersAndDigits(): Boolean {
    // The two lookaheads need at least one ASCII digit and one ASCII letter anywhere, and other
    // characters may follow, e.g. "a1!" passes and "abc" fails.
    val stringRegex = "(?=.*[0-9])(?=.*[a-zA-Z]).+"
    // With no anchors, containsMatchIn accepts the string if any position works. Because "." stops
    // at a line break, the digit and the letter must share a line.
    return stringRegex.toRegex().containsMatchIn(this)
}

fun String.isDigits(): Boolean {
    // The empty string passes here too, and only ASCII 0-9 count as digits.
    val stringRegex = "^\\d*$"
    return stringRegex.toRegex().containsMatchIn(this)
}

fun Int.isZero(): Boolean {
    return 0 == this
}

fun Int.isNonZero(): Boolean {
    return !isZero()
}

/**
 * The match is exact and case-sensitive, so "y" and "Yes" both return false.
 */
fun String.isYes(): Boolean {
    return "Y" == this
}

// The same value as AppContext.appContext.
var appContext: Context
    get() = AppContext.appContext
    set(value) {
        AppContext.appContext = value
    }

// Opens obj and finishes activity, so back does not return to it.
fun <T: Any>launchActivity(activity: Activity, obj: Class<T>) = activity.startActivityAndFinish(obj)
