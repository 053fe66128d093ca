/*
 * Shows a full-screen splash image with a caption and decides where the user goes next. Half a
 * second after entering composition, it reads the view model's first-launch flag. If the flag is
 * set, it opens the privacy dialog; otherwise it waits another 200 ms and calls onNext. The
 * dialog's callbacks share the remembered visibility state, and each one hides the dialog before
 * it acts. buildTaggedText marks chosen phrases inside a string with "tag" annotations and a
 * separate style.
 */
package app.about

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvatix.kxmyhj.MainViewModel
import com.alvatix.kxmyhj.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SplashScreen(mainViewModel: MainViewModel, onNext: () -> Unit, viewPrivacyPolicy: () -> Unit, viewUserAgreement: () -> Unit) {
    // Remembered so the dialog's visibility survives recomposition; the helper functions below
    // reset it to false.
    val showPolicyDialog = remember { mutableStateOf(false) }
    val context = LocalContext.current

    // Keyed on Unit, so the delay-and-check runs once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit ) {
        launch {
            delay(500)
            if (mainViewModel.firstLaunch.value) {
                showPolicyDialog.value = true
            }else {
                // A returning user therefore leaves the splash after about 700 ms in all, 500 plus
                // 200.
                delay(200)
                onNext()
            }
        }
    }

    showPrivacyDialog(
        show = showPolicyDialog.value,
        onSure = { onPolicyAgree(showPolicyDialog, mainViewModel, onNext) },
        onCancel = { finishActivity(context) },
        viewPrivacyPolicy = { onPrivacyPolicyClick(showPolicyDialog, viewPrivacyPolicy) },
        viewUserAgreement = { onUserAgreementClick(showPolicyDialog, viewUserAgreement) }
    )

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ){
        Image(
            painter = painterResource(id = R.mipmap.mipmapRes16),
            contentDescription = "Splash Screen",
            modifier = Modifier.fillMaxSize()
        )

        Text(
            text = "其乐无穷",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 16.dp),
            fontSize = 25.sp,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold
        )
    }
}


fun onPolicyAgree(showPolicyDialog: MutableState<Boolean>, mainViewModel: MainViewModel, onNext: () -> Unit) {
    showPolicyDialog.value = false
    // Clears the flag checked in the launched effect, so the dialog is only shown while it remains
    // true.
    mainViewModel.setFirstLaunch(false)
    onNext()
}

/**
 * The cast needs the composition's context to be an Activity, otherwise it throws
 * ClassCastException.
 */
fun finishActivity(context: Context) {
    (context as Activity).finish()
}

fun onPrivacyPolicyClick(showPolicyDialog: MutableState<Boolean>,viewPrivacyPolicy: () -> Unit){
    showPolicyDialog.value = false
    viewPrivacyPolicy()
}
fun onUserAgreementClick(showPolicyDialog: MutableState<Boolean>,viewUserAgreement: () -> Unit){
    showPolicyDialog.value = false
    viewUserAgreement()
}
@Composable
fun buildTaggedText(text:String, tagColor:Color, textColor:Color, decoration:TextDecoration? = TextDecoration.Underline, objList:List<String>): AnnotatedString {
    val spanList = mutableListOf<Pair<Int, Int>>()

    // indexOf takes only the first occurrence of each phrase: in "read A and B", the phrase "B"
    // gives the span 11 to 12.
    objList.forEach{tarText->
        val startIndex  = text.indexOf(tarText)
        val endIndex    = startIndex + tarText.length
        spanList.add(Pair(startIndex, endIndex))
    }

    return buildAnnotatedString {
        append(text) // 添加普通文本

        spanList.forEachIndexed { index, span ->
            addStringAnnotation("tag", objList[index], span.first, span.second)
            // The base color is added before the tag style, so within each span the later tag
            // color and decoration take precedence.
            addStyle(style = SpanStyle(color = textColor), start = 0, end = text.length)
            // 对标签字符串应用样式
            addStyle(
                style = SpanStyle(color = tagColor, textDecoration = decoration),
                start = span.first,
                end = span.second
            )
        }
    }
}
