/*
 * Runs an app's activities under Robolectric as a device would, and offers test steps that act on
 * what the screen shows. Every step ends in run, which advances the main looper in 50 ms slices
 * alongside real sleeps, starts each activity the app asked for, and tears down those that finish.
 * controllers keeps activities in start order, so activity is the newest. Screen queries walk
 * every shown window root and read Compose semantics nodes and classic views alike. click, type
 * and until act on those nodes and then call run, and each step returns this so steps can be
 * chained.
 */
package com.alvatix.kxmyhj

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import kotlinx.coroutines.CoroutineDispatcher
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Plays Android's part under Robolectric: starts the manifest's launcher activity, hands on each
 * activity that a running one starts, and closes those that finish.
 */
class AppHost {
    val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Start order; the last entry is the foreground activity.
     */
    private val controllers = mutableListOf<ActivityController<out Activity>>()

    /**
     * null when no activity is open.
     */
    val activity: Activity? get() = controllers.lastOrNull()?.get()

    init {
        // Compose's main dispatcher outlives a test, but Robolectric drops the messages still queued
        // when one ends: one it was waiting for would leave every later test's screens frozen.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as CoroutineDispatcher
        // Clearing both private flags by reflection tells the shared dispatcher that no trampoline
        // or frame dispatch is pending, so it schedules fresh ones.
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(flag).run { isAccessible = true; setBoolean(main, false) }
        }
        // An empty task makes the dispatcher post new work onto the current looper.
        main.dispatch(EmptyCoroutineContext, Runnable {})
    }

    /** [created] sees the launcher activity after onCreate, before anything it posted has run. */
    fun launch(created: (Activity) -> Unit = {}): AppHost {
        // The manifest must declare a launcher activity, or !! throws here.
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, created)
        return this
    }

    private fun start(intent: Intent, created: (Activity) -> Unit = {}) {
        // The intent must name an explicit component; its class is loaded by name and must be an
        // Activity.
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(type, intent).create()
        created(controller.get())
        // The remaining lifecycle, up to visible and top-resumed, runs before the controller is
        // recorded.
        controllers += controller.start().postCreate(null).resume().visible().topActivityResumed(true)
    }

    /** Lets the main looper run for [millis], while the app's background threads run as long. */
    fun run(millis: Long = 3000): AppHost {
        // millis is split into 50 ms rounds: 3000 gives 60 rounds, and anything under 50 gives
        // none.
        repeat((millis / 50).toInt()) {
            Thread.sleep(50)
            // Advancing the looper's clock after each real sleep keeps main-thread timers in step
            // with background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Keeps taking started intents until none are left, so an activity started during
            // another's start is picked up in the same round.
            generateSequence { shadowOf(app).nextStartedActivity }.forEach(::start)
            // filter copies the list first, so removing from controllers while iterating is
            // allowed; activity then falls back to the one below.
            controllers.filter { it.get().isFinishing }.forEach {
                it.pause().stop().destroy()
                controllers.remove(it)
            }
        }
        return this
    }

    /** The root view of each window on the screen, bottom first: activities, then dialogs. */
    fun windows(): List<View> =
        WindowManagerGlobal.getInstance().viewRootNames.map { WindowManagerGlobal.getInstance().getRootView(it) }
            .filter { it.isShown }

    /**
     * A Compose root yields all its unmerged semantics nodes level by level, stopping at the first
     * empty level; other view groups are searched recursively, so Compose content nested inside
     * views is found too.
     */
    private fun nodes(view: View): List<SemanticsNode> = when (view) {
        is RootForTest -> generateSequence(listOf(view.semanticsOwner.unmergedRootSemanticsNode)) { level ->
            level.flatMap { it.children }.ifEmpty { null }
        }.flatten().toList()
        is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * A node's texts are its Text entries plus its editable text when present, so a text field's
     * typed value counts as text.
     */
    private fun nodeTexts(node: SemanticsNode): List<String> =
        node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
            listOfNotNull(node.config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.text)

    /**
     * Only TextViews contribute, and EditText is a TextView, so its content counts as well.
     */
    private fun viewTexts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { viewTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Every text that the screen shows, dialogs included. */
    fun texts(): List<String> = windows().flatMap { window -> nodes(window).flatMap(::nodeTexts) + viewTexts(window) }

    /**
     * Matches whole text or content description exactly, across all windows in order; index picks
     * among repeats, and a miss fails with the current screen texts.
     */
    private fun node(label: String, index: Int): SemanticsNode =
        windows().flatMap(::nodes).filter {
            label in nodeTexts(it) || label in it.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }
        }.getOrNull(index) ?: throw AssertionError("no \"$label\" on screen: ${texts()}")

    /** Taps the [index]th control that shows [label] as text or description, then lets the app run. */
    fun click(label: String, index: Int = 0): AppHost = tap(node(label, index))

    /** Taps the first control that has neither text nor description of its own (an unlabeled icon). */
    fun clickUnlabeled(): AppHost = tap(windows().flatMap(::nodes).first {
        // A node qualifies only if it has its own OnClick, no text, and no content description key
        // at all.
        SemanticsActions.OnClick in it.config && nodeTexts(it).isEmpty() && SemanticsProperties.ContentDescription !in it.config
    })

    private fun tap(start: SemanticsNode): AppHost {
        var node: SemanticsNode? = start
        // Climbs to the nearest ancestor with an OnClick action, since a label often sits inside
        // the clickable node; if none has one, !! throws.
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        // One second of run lets the click's effects, started activities included, take place.
        return run(1000)
    }

    /** Runs the app until [done] holds, failing after [millis]. */
    fun until(millis: Long = 20000, done: () -> Boolean): AppHost {
        var left = millis
        // Checks before each 50 ms slice, so a condition already true costs no time; the default
        // 20000 allows 400 slices before failing with the screen's texts.
        while (!done()) {
            if (left <= 0) throw AssertionError("timed out, screen: ${texts()}")
            run(50)
            left -= 50
        }
        return this
    }

    /**
     * Matches one whole text exactly, not a substring.
     */
    fun waitFor(text: String, millis: Long = 20000): AppHost = until(millis) { text in texts() }

    /** The views of [type] on the screen. */
    fun <T : View> views(type: Class<T>): List<T> = windows().flatMap(::all).filterIsInstance(type)

    /**
     * Pre-order walk: the view itself, then each child's subtree in order.
     */
    private fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    /** Closes every activity, as when the app's process ends. */
    fun close() {
        // Each activity goes through pause, stop and destroy in start order.
        controllers.forEach { it.pause().stop().destroy() }
        controllers.clear()
    }

    fun type(label: String, text: String): AppHost {
        // Climbs from the labeled node to the nearest ancestor with a SetText action and replaces
        // its whole text; 200 ms of run follow so the change takes effect.
        node(label, 0).let { var n: SemanticsNode? = it; while (SemanticsActions.SetText !in n!!.config) n = n.parent; n }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        return run(200)
    }

    /** Draws every window as the screen shows it, dialogs centred over the activity. */
    fun screenshot(file: File) {
        val metrics = app.resources.displayMetrics
        // The bitmap takes the display size, so every window is drawn at its own pixel size.
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows().forEachIndexed { index, window ->
            canvas.save()
            // Each window after the first darkens what lies below with semi-transparent black and
            // is then centered, e.g. a 600-pixel-wide dialog on a 1080-pixel screen shifts right
            // by 240.
            if (index > 0) {
                canvas.drawColor(0x99000000.toInt())
                canvas.translate((bitmap.width - window.width) / 2f, (bitmap.height - window.height) / 2f)
            }
            window.draw(canvas)
            // Restoring undoes the translation, so the next window starts again from the origin.
            canvas.restore()
        }
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
