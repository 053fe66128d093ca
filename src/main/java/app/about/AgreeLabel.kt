/*
 * Shows the fixed agree caption as plain black text, meant to be placed inside a button row.
 */
package app.about

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object AgreeLabel {
    /**
     * The rowScope argument is never read; it only lets a RowScope lambda forward its receiver
     * here.
     */
    @Composable
    fun Content(rowScope: RowScope) =
        Text(
            "同意",
            color = Color.Black,
        )
}
