/*
 * Draws a stateless about page with Jetpack Compose: a back icon, the app logo with a version
 * label, and two underlined links at the bottom. Every tap is passed to one of three callbacks
 * from the caller, so the caller handles all navigation. The outer column puts a 100dp top bar
 * above a box that fills the rest of the screen. That box pins the logo block to its top edge and
 * the link row to its bottom edge.
 */
package app.about

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alvatix.kxmyhj.R

/**
 * Only the callbacks are used, and none runs during composition. onBack fires from the return
 * icon, viewUserAgreement from the first link and viewPrivacyPolicy from the second.
 */
@Composable
fun AboutScreen(
    onBack: () -> Unit,
    viewPrivacyPolicy: () -> Unit,
    viewUserAgreement: () -> Unit,
) {

    // This 16dp side padding applies to both the top bar and the content box. The top bar row uses
    // align(Start) to override the centred alignment, which keeps the back icon at the left edge.
    Column(
        modifier = Modifier
            .fillMaxSize()
        .padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 自定义顶部栏
        Row(
            modifier = Modifier
                .height(100.dp)
                .align(alignment = Alignment.Start),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 左边的图片按钮
            Image(
                painter = painterResource(R.mipmap.ic_return),
                contentDescription = "icon",
                modifier = Modifier
                    .height(40.dp)
                    .clickable { onBack() }
            )
        }

        // Inside the column, fillMaxSize here takes only the height left after the 100dp bar. The
        // extra 16dp padding insets the logo and links 32dp from each side of the screen (16 +
        // 16).
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
        ) {
            // 内容
            Column(
                modifier = Modifier
                    .wrapContentSize()
                    .align(Alignment.TopCenter)
                    .padding(top = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally

            ) {
                // 图标
                Image(
                    painter = painterResource(R.mipmap.app_logo),
                    contentDescription = "App Logo",
                    modifier = Modifier.size(80.dp)
                        .clip(RoundedCornerShape(20.dp))
                )
                // The version text is a literal, so showing a new version means editing this
                // string.
                Text(
                    text = "1.0.0",
                    modifier = Modifier.padding(top = 10.dp),
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center
                )
            }

            // 底部文字
            Row(
                modifier = Modifier
                    .padding(vertical = 10.dp)
                    .align(Alignment.BottomCenter),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The clickable modifier covers only the text's own bounds, so taps beside the
                // words do nothing.
                Text(
                    text = "《用户协议》",
                    modifier = Modifier.clickable { viewUserAgreement() },
                    color = Color.Blue,
                    style = TextStyle(
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        textDecoration = TextDecoration.Underline
                    )
                )
                // This 10dp gap is the only spacing between the two links.
                Spacer(modifier = Modifier.width(10.dp))
                // This link uses the same style as the user agreement link; keep both styles in
                // step so the links look alike.
                Text(
                    text = "《隐私政策》",
                    modifier = Modifier.clickable { viewPrivacyPolicy() },
                    color = Color.Blue,
                    style = TextStyle(
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        textDecoration = TextDecoration.Underline
                    )
                )
            }
        }
    }
}
