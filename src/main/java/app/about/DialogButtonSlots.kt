/*
 * Wraps the reject, agree and confirm labels as RowScope composable lambdas, ready to pass as
 * button content.
 */
package app.about

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object DialogButtonSlots {
    /**
     * Each lambda passes its RowScope receiver, this, on to the matching label object.
     */
    val rejectLabel: @Composable RowScope.() -> Unit = { RejectLabel.Content(this) }

    val agreeLabel: @Composable RowScope.() -> Unit = { AgreeLabel.Content(this) }

    val confirmLabel: @Composable RowScope.() -> Unit = { ConfirmLabel.Content(this) }
}
