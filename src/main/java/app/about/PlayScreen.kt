/*
 * Builds two Compose screens for a riddle game: an ad-task panel and the riddle-playing screen
 * that embeds it. The panel shows the reward-video count against a goal of 30, a clock that ticks
 * every second, and the device's Android ID, which is copied to the clipboard when tapped. The
 * riddle screen collects the current riddle from MainViewModel, sends hint, answer and plain video
 * requests to the caller's showRewardAd callback, and checks the typed answer before calling
 * nextRiddle. All shared state lives in MainViewModel: adCount, riddleState, currentIndex,
 * showAnswer, tipText and isCorrect. A null riddle state means every riddle is solved.
 */
package app.about

import android.content.ClipData
import android.content.ClipboardManager
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.core.AdWatchPrefs
import app.core.AppContext
import com.alvatix.kxmyhj.MainViewModel
import com.alvatix.kxmyhj.R
import com.alvatix.kxmyhj.database.Riddle
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 广告任务面板
@Composable
fun ADPanel(model: MainViewModel) {
    // 每秒更新
    val timeText = remember { mutableStateOf(nowText()) }
    // The ID is read once, when the panel enters composition, and remember keeps it for later
    // recompositions instead of querying the settings provider on every redraw.
    val deviceId = remember {
        Settings.Secure.getString(AppContext.appContext.contentResolver, "android_id")
    }
    // 每秒刷新
    LaunchedEffect(Unit) {
        // The loop is keyed on Unit, so it starts once per entry into composition. It ends only
        // when Compose cancels the coroutine, which happens at delay when the panel leaves the
        // screen.
        while (true) {
            // Writing the state value triggers recomposition of the readers of timeText, so the
            // clock row redraws each second.
            timeText.value = nowText()
            delay(1000)
        }
    }
    // Clipping comes before background and border, so the white fill and the red outline both
    // follow the 10dp rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, Color.Red, RoundedCornerShape(10.dp))
            .background(Color.White)
            .padding(5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Left cell of the first row is a fixed notice that the game has no paid items and
            // that ad content should not be trusted.
            ADLeftItem("本游戏不存在任何收费项目请勿轻信广告内容，谨防诈骗。")
            // Reading adCount.intValue here subscribes the panel to the counter, so the text
            // updates whenever the view model changes it.
            ADRightItem("视频数量:${model.adCount.intValue}/30")
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The status reads complete only when the count equals exactly 30. Any other value,
            // such as 29, shows the not-done text.
            ADLeftItem("状态:${if (model.adCount.intValue == 30) "任务已完成" else "任务未完成"}")
            // The stored completion time from AdWatchPrefs is shown under the same equality test.
            // Otherwise the not-done text repeats in this cell.
            ADRightItem("完成时间:${if (model.adCount.intValue == 30) AdWatchPrefs.goalReachedTime else "任务未完成"}")
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // This row pairs a label on the left with the live clock text on the right. The ID
            // value itself sits alone in the next row.
            ADLeftItem("设备ID")
            ADRightItem(timeText.value)
        }
        // This row holds a single weighted Box, so the ID text gets the whole width instead of
        // half.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = "${deviceId}（点击复制）",
                    color = Color.Red,
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .clickable {
                            // Copies the raw ID without the tap hint that is appended to the
                            // displayed text.
                            copyToClipboard(AppContext.appContext, "设备ID", deviceId)
                        }
                )
            }
        }
    }


}
// 右标签文本
@Composable
fun RowScope.ADRightItem(text: String) {
    // Each item takes weight 1f, so a left and a right item split their Row into equal halves.
    // CenterEnd pushes this text to the right edge of its half.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = text,
            modifier = Modifier.align(Alignment.CenterEnd),
        )
    }
}
// 左标签文本
@Composable
fun RowScope.ADLeftItem(text: String) {
    // Mirror of ADRightItem. CenterStart overrides the Box's TopStart default and places the text
    // at the left edge of its half, vertically centred.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = text,
            modifier = Modifier.align(Alignment.CenterStart),
        )
    }
}


// 格式化当前时间
fun nowText(): String {
    // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
    // callers. The pattern gives a 24-hour timestamp with seconds in the device's default locale.
    val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    return fmt.format(Date())
}

// 复制到剪贴板
fun copyToClipboard(
    context: android.content.Context,
    label: String,
    text: String
) {
    // The clipboard service is looked up from whatever Context the caller passes. The panel passes
    // the application context.
    val cm = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The label travels with the clip as its description, and the text is the content that gets
    // pasted.
    cm.setPrimaryClip(ClipData.newPlainText(label, text))
    // A short toast confirms the copy, because setting the clip shows no visible change on its
    // own.
    Toast.makeText(context, "已复制到剪贴板", Toast.LENGTH_SHORT).show()
}


/**
 * Riddle screen. showRewardAd(false) is a plain video request from the top bar. showRewardAd(true)
 * is a hint or answer request, and isCorrect is set just before it to tell the two kinds apart.
 * onBack is invoked by the back icon.
 */
@Composable
fun RiddleScreen(
    model: MainViewModel,
    showRewardAd: (Boolean) -> Unit,
    onBack: () -> Unit
) {
    // collectAsState makes the screen recompose whenever riddleState emits. A null value switches
    // the body to the all-cleared message.
    val state = model.riddleState.collectAsState()
    // The typed answer is kept with remember, not rememberSaveable, so it survives recomposition
    // but is lost when the activity is recreated.
    val input = remember { mutableStateOf("") }
    val context = LocalContext.current
    // Both values are read during composition, so opening or closing the dialog and changing its
    // text recompose this screen.
    val showAnswerDialog = model.showAnswer.value
    val showAnswerText = model.tipText.value
    // ==== 答案弹窗 ====
    showTextDialog(showAnswerDialog, {
        // Dismissing the dialog only clears the showAnswer flag. tipText stays as it was until the
        // model changes it.
        model.setShowAnswer(false)
    }, content = showAnswerText)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Back icon, flexible spacer and video pill share one 80dp row, aligned to the bottom so
        // the controls sit low in the header.
        Row(
            modifier = Modifier
                .height(80.dp)
                .align(Alignment.Start),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            Image(
                painter = painterResource(R.mipmap.mipmap_back_icon),
                contentDescription = "icon",
                contentScale = androidx.compose.ui.layout.ContentScale.Fit,
                modifier = Modifier
                    .height(40.dp)
                    .clickable {
                        onBack.invoke()
                    }
            )
            // The weighted spacer takes all remaining width, which pushes the video pill to the
            // far end of the row.
            Spacer(modifier = Modifier
                .fillMaxWidth()
                .weight(1f))
            // clip comes before clickable, so the touch area and ripple follow the circular pill
            // shape.
            Box(modifier = Modifier
                .wrapContentSize()
                .clip(CircleShape)
                .background(Color.White)
                .padding(horizontal = 10.dp, vertical = 5.dp)
                .clickable {
                    // Passing false marks this as a video watched outside the hint or answer flow.
                    showRewardAd(false)
                },)
            {
                Text(text="观看视频")
            }
        }
        // The ad panel is shown above the riddle in both branches, including after every riddle is
        // cleared.
        ADPanel(model)
        // The non-null check guards the later state.value!! reads during composition, and the
        // submit handler reads the value again when it is clicked.
        if (state.value != null) {
            // 第几级
            Text(
                text = "第${model.currentIndex.intValue + 1}关",
                style = TextStyle(
                    fontSize = 60.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = Color.Red,
                    textAlign = TextAlign.Center
                ),
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .align(Alignment.CenterHorizontally)
            )
            // 谜语题目区域
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                contentAlignment = Alignment.Center
            ) {
                // The background image and the riddle text share one Box, so the subject is drawn
                // centred on top of the fixed 150dp image.
                Image(
                    painter = painterResource(R.mipmap.mipmap_riddle_bg),
                    contentDescription = "icon",
                    contentScale = ContentScale.FillBounds,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(150.dp)
                )
                Text(
                    text = state.value!!.subject,
                    style = TextStyle(
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.Black,
                        textDecoration = TextDecoration.Underline,
                        textAlign = TextAlign.Center
                    ),
                    modifier = Modifier.padding(horizontal = 40.dp)
                )
            }
            Spacer(modifier = Modifier.height(20.dp))
            Row(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // 查看提示按钮
                Box(
                    modifier = Modifier
                        .width(150.dp)
                        .height(60.dp)
                        .clickable {
                            // 观看视频
                            model.isCorrect.value = false
                            // isCorrect is set to false just before the request. The answer button
                            // sets it to true, and that flag is the only difference between the
                            // two showRewardAd(true) calls.
                            showRewardAd(true)
                        },
                    contentAlignment = Alignment.TopStart
                ) {
                    // Drawn first, the FillBounds image stretches to the 150x60dp box and serves
                    // as the button face under the label.
                    Image(
                        painter = painterResource(R.mipmap.mipmap_m11),
                        contentDescription = null,
                        contentScale = ContentScale.FillBounds,
                        modifier = Modifier.fillMaxSize()
                    )
                    Text(
                        text = "查看提示",
                        modifier = Modifier.align(Alignment.Center),
                        style = TextStyle(fontSize = 18.sp, color = Color.White, textAlign = TextAlign.Center)
                    )
                }
                Spacer(modifier = Modifier.width(10.dp))
                // 查看答案按钮
                Box(
                    modifier = Modifier
                        .width(150.dp)
                        .height(60.dp)
                        .clickable {
                            // Setting true marks this request as a full-answer request, as opposed
                            // to the hint button's false.
                            model.isCorrect.value = true
                            showRewardAd(true)
                        },
                    contentAlignment = Alignment.TopStart
                ) {
                    Image(
                        painter = painterResource(R.mipmap.mipmap_m12),
                        contentDescription = null,
                        contentScale = ContentScale.FillBounds,
                        modifier = Modifier.fillMaxSize()
                    )
                    Text(
                        text = "查看答案",
                        modifier = Modifier.align(Alignment.Center),
                        style = TextStyle(fontSize = 18.sp, color = Color.White, textAlign = TextAlign.Center)
                    )
                }
            }
            Spacer(modifier = Modifier.height(20.dp))
            // 输入答案
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .padding(horizontal = 20.dp)
                    .clip(RoundedCornerShape(10.dp))
                    // 白色背景
                    .background(Color.White)
                    // 红色边框
                    .border(1.dp, Color.Red, RoundedCornerShape(10.dp))
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                // The field is controlled: its value comes from input and each edit writes back
                // through onValueChange. singleLine stops Enter from inserting line breaks.
                BasicTextField(
                    value = input.value,
                    onValueChange = { newValue ->
                        input.value = newValue
                    },
                    singleLine = true,
                    textStyle = TextStyle(
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = MaterialTheme.colorScheme.onBackground,
                        textAlign = TextAlign.Center
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    decorationBox = { innerTextField ->
                        // 居中展示 + 占位符
                        Box(contentAlignment = Alignment.Center) {
                            // isBlank also counts whitespace-only input, so a few typed spaces
                            // still show the placeholder under the cursor.
                            if (input.value.isBlank()) {
                                Text(
                                    text = "输入答案",
                                    color = Color.Black,
                                    fontSize = 14.sp
                                )
                            }
                            // innerTextField must be called inside the decoration box, or the
                            // editable text is never drawn.
                            innerTextField()
                        }
                    }
                )
            }
            // 提交按钮
            Button(
                onClick = {
                    if (input.value == state.value!!.correctStr) {
                        // 答案正确
                        Toast.makeText(context, "回答正确！", Toast.LENGTH_SHORT).show()
                        // 进入下一个谜语
                        model.nextRiddle()
                        // 清空输入框
                        input.value = ""
                    } else {
                        // A wrong answer keeps the input, so the user can edit it instead of
                        // retyping. The check is an exact string match, so a trailing space or a
                        // different letter case counts as wrong.
                        Toast.makeText(context, "回答错误！", Toast.LENGTH_SHORT).show()
                    }
                },
                modifier = Modifier
                    .padding(vertical = 20.dp)
                    .align(Alignment.CenterHorizontally),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Red
                )
            ) {
                Text(text = "提交")
            }
        } else {
            // Shown when riddleState holds null, which the screen treats as all riddles completed.
            Text(
                text = "恭喜您\n全部通关！",
                style = TextStyle(
                    fontSize = 60.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = Color.Red,
                    textAlign = TextAlign.Center
                ),
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 20.dp)
                    .align(Alignment.CenterHorizontally)
            )
        }
    }
}
