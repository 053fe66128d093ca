/*
 * Wraps SubmitAnswerLabel as a RowScope composable lambda so callers can pass it as button
 * content.
 */
package app.about

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object SubmitAnswerSlot {
    val submitAnswerLabel: @Composable RowScope.() -> Unit = { SubmitAnswerLabel.Content(this) }
}
