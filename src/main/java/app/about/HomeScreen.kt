/*
 * Draws the home screen as one vertical column: a settings icon at the top right, a large red
 * level banner, and a bottom area with a play button and an info button. Navigation leaves the
 * screen only through the toSetting and toPlay callbacks. The info dialog's visibility is local
 * state that is remembered across recompositions, set by the info button and cleared by the
 * dialog's dismiss callback.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvatix.kxmyhj.MainViewModel
import com.alvatix.kxmyhj.R

@Composable
fun HomeScreen(
    mainViewModel: MainViewModel,
    toSetting: () -> Unit,
    toPlay: () -> Unit,
) {

    // The flag starts false on first composition, so the dialog stays hidden until the info button
    // sets it.
    val stateShowDialog = remember {
        mutableStateOf(false)
    }

    // The dialog reads the flag on every recomposition. The body text is rebuilt each time from
    // the app name plus fixed lines covering the age rating, riddle-based level clearing, minor
    // play-time limits and the game's purpose.
    showTextDialog(stateShowDialog.value, { stateShowDialog.value = false }, null, buildString {
        append("(1)")
        append(stringResource(id = R.string.app_name))
        append("是一款益智类休闲小游戏.适用于年满8周岁及以上用户，建议未成年人在家长监护下使用本游戏产品。\n")
        append("(2)本游戏通过答对灯谜的谜底来获得通关资格，从而获取通关奖励。\n")
        append("(3)本游戏有用户实名认证系统，认证为未成年人的用户将接受以下管理:")
        append("未成年人仅限周五、周六、周日和法定节假日每日20时至21时后向未成年人提供1小时网络游戏服务")
        append("其他时间均不以任何形式向未成年人提供网络游戏。\n")
        append("(4)本游戏采用目前市场上比较受欢迎的通关模式，让玩家在游戏中通过一定的思考。从而达到提高玩家思考能力和动手能力的目的")
    })

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // The row is aligned to the end of the column, overriding the column's start alignment, so
        // the settings icon sits at the right edge.
        Row(
            modifier = Modifier
                .height(100.dp)
                .padding(horizontal = 16.dp)
                .align(Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {

            Image(
                painterResource(id = R.mipmap.h2),
                contentDescription = "icon",
                modifier = Modifier
                    .height(40.dp)
                    .clickable { toSetting.invoke() }
            )

        }

        Spacer(modifier = Modifier.height(100.dp))

        // The label reads the view model's index, which is zero-based, so an index of 0 shows
        // "第1关". Any negative index shows the all-levels-cleared message instead.
        Text(
            text = if (mainViewModel.currentIndex.intValue >= 0) {
                "第${mainViewModel.currentIndex.intValue + 1}关"
            } else {
                "恭喜您\n全部通关！"
            },
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 30.dp)
                .align(Alignment.CenterHorizontally),
            style = TextStyle(
                color = Color.Red,
                fontSize = 60.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
            )
        )

        // The weight makes this spacer take all leftover column height, which pushes the Box down
        // to the bottom of the screen.
        Spacer(modifier = Modifier
            .fillMaxSize()
            .weight(1f))

        // Both children set their own alignment, so the TopStart default applies to neither. The
        // play image is centred and the info image is pinned to the right-hand end.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Image(
                painterResource(id = R.mipmap.h1),
                contentDescription = "icon",
                modifier = Modifier
                    .size(160.dp)
                    .align(Alignment.Center)
                    .clickable { toPlay.invoke() }
            )

            // The click only sets the shared flag to true; the dialog call above picks up the
            // change on recomposition.
            Image(
                painterResource(id = R.mipmap.wz),
                contentDescription = null,
                modifier = Modifier
                    .size(50.dp)
                    .align(Alignment.CenterEnd)
                    .clickable { stateShowDialog.value = true }
            )

        }

    }


}
