/*
 * Shows the fixed submit-answer caption as centered white text, larger than ConfirmLabel, for
 * placement inside a button row.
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

internal object SubmitAnswerLabel {
    /**
     * Unlike ConfirmLabel, it uses 24sp text and also adds 5dp of vertical padding, so the button
     * grows taller; rowScope is unused.
     */
    @Composable
    fun Content(rowScope: RowScope) =
        Text(
            text = "提交答案",
            modifier = Modifier.padding(horizontal = 10.dp,vertical = 5.dp),
            style = TextStyle(
                color = Color.White, fontSize = 24.sp, textAlign = TextAlign.Center
            )
        )
}
