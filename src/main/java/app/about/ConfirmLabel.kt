/*
 * Shows the fixed confirm caption as centered white 18sp text, meant to be placed inside a button
 * row.
 */
package app.about

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ConfirmLabel {
    /**
     * Color, size and alignment all sit in one TextStyle, and the 10dp horizontal padding widens
     * the label on both sides inside its row; rowScope is unused.
     */
    @Composable
    fun Content(rowScope: RowScope) =
        Text(
            text = "我知道了",
            modifier = Modifier.padding(horizontal = 10.dp),
            style = TextStyle(
                color = Color.White, fontSize = 18.sp, textAlign = TextAlign.Center
            )
        )
}
