/*
 * Shows the fixed reject caption as plain black text, meant to be placed inside a button row.
 */
package app.about

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object RejectLabel {
    /**
     * Styled like AgreeLabel; rowScope is accepted only to match the slot lambdas and is never
     * read.
     */
    @Composable
    fun Content(rowScope: RowScope) =
        Text(
            "拒绝",
            color = Color.Black,
        )

}
