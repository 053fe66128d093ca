/*
 * Draws three modal dialogs: a two-button confirm dialog, a one-button text dialog and a privacy
 * consent dialog with two document links. Each one is composed only while its show flag is true,
 * so the caller keeps that flag in state and must set it to false from the button callbacks. The
 * dismiss helpers handed to Dialog have empty bodies, so back presses and outside taps never close
 * anything. Every button and link goes straight to a caller lambda. The preview at the end renders
 * the text dialog with fixed content.
 */
package app.about

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.alvatix.kxmyhj.R

/**
 * Cancel is laid out on the left and confirm on the right, and each button calls only its own
 * lambda. The caller decides what either one does, including hiding the dialog.
 */
@Composable
fun showConfirmDialog(
    show: Boolean,
    onSure: () -> Unit,
    onCancel: () -> Unit,
    title: String,
    content: String,
    sureText: String? = "确定",
    cancelText: String? = "取消"
) {
    // When show is false nothing is composed, and any state inside the dialog is lost.
    if (show) {
        // Back presses and outside taps call an empty function, so the dialog stays up until the
        // caller passes show = false from onSure or onCancel.
        Dialog(onDismissRequest = { dismissConfirmDialog() }) {
            // The fixed 200dp width makes a long title or body wrap inside the dialog instead of
            // widening it.
            Column(
                Modifier
                    .width(200.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The title uses the default text size with 10dp of vertical padding. The body
                // below is 16sp with 20dp, so the body is the larger block.
                Text(title, modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp), color = Color.Black)
                Text(content, modifier = Modifier.padding(horizontal = 20.dp, vertical = 20.dp), color = Color.Black, fontSize = 16.sp)
                Spacer(modifier = Modifier.height(1.dp).fillMaxWidth().background(Color.White))
                // Both buttons take weight 1f around a 1dp spacer, so each gets half of the rest:
                // (200 - 1) / 2 = 99.5dp.
                Row(modifier = Modifier.fillMaxWidth().height(40.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // A null cancelText or sureText shows the literal text "null", because
                    // toString on a null receiver returns that string.
                    Button(
                        onClick = { onCancel.invoke() },
                        modifier = Modifier.weight(1f),
                        colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = Color.White),
                        content = { Text(cancelText.toString(), color = Color.Black) }
                    )
                    Spacer(modifier = Modifier.width(1.dp).fillMaxHeight().background(Color.White))
                    Button(
                        onClick = { onSure.invoke() },
                        modifier = Modifier.weight(1f),
                        colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = Color.White),
                        content = { Text(sureText.toString(), color = Color.Black) }
                    )
                }
            }
        }
    }
}

/**
 * Every confirm dialog's dismiss request lands here. Code added to this body would run on each
 * back press or outside tap while show is still true.
 */
fun dismissConfirmDialog() {
}

/**
 * decoration defaults to underline. Passing null leaves the decoration unset in the TextStyle,
 * giving plain text. The only button takes its label from DialogButtonSlots.confirmLabel.
 */
@Composable
fun showTextDialog(
    show: Boolean,
    onSure: () -> Unit,
    decoration: TextDecoration? = TextDecoration.Underline,
    content: String
) {
    if (show) {
        // As with the confirm dialog, dismiss requests reach an empty function, so only the caller
        // setting show = false from onSure hides this one.
        Dialog(onDismissRequest = { dismissTextDialog() }) {
            // Only a minimum width is set, so long content widens the dialog rather than wrapping
            // at 200dp as the confirm dialog does.
            Column(
                Modifier
                    .widthIn(min = 200.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The 30dp vertical padding around the centered bold text sets the gap between the
                // text and the button below it.
                Text(
                    content,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 30.dp),
                    style = TextStyle(color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold, textDecoration = decoration, textAlign = TextAlign.Center)
                )
                // onSure is passed through unwrapped, so the button calls it directly on each
                // click.
                Button(
                    onClick = onSure,
                    modifier = Modifier.padding(vertical = 10.dp).align(Alignment.CenterHorizontally),
                    colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = Color.Red),
                    content = DialogButtonSlots.confirmLabel
                )
            }
        }
    }
}

/**
 * Handles dismiss requests for the text dialog. Its body is empty, so back presses and outside
 * taps leave the dialog shown.
 */
fun dismissTextDialog() {
}

/**
 * The reject and agree buttons call onCancel and onSure. The two underlined links call
 * viewUserAgreement and viewPrivacyPolicy. The 300dp width leaves room for both links on one row.
 */
@Composable
fun showPrivacyDialog(
    show: Boolean,
    onSure: () -> Unit,
    onCancel: () -> Unit,
    viewPrivacyPolicy: () -> Unit,
    viewUserAgreement: () -> Unit
) {
    if (show) {
        // Dismiss requests do nothing here, so the user must tap reject or agree, and the caller
        // must hide the dialog in those callbacks.
        Dialog(onDismissRequest = { dismissPrivacyDialog() }) {
            Column(
                Modifier
                    .width(300.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("提示", modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp), color = Color.Blue)
                // stringResource resolves app_name during composition, so the greeting follows the
                // current locale's resources.
                Text("欢迎使用" + stringResource(R.string.app_name) + "！", modifier = Modifier.padding(horizontal = 20.dp).padding(top = 20.dp, bottom = 10.dp), color = Color.Black, fontSize = 16.sp)
                // The fixed, centered body text names the two documents that the links below open.
                Text("请阅读并同意《用户协议》和《隐私政策》后继续使用。", modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp), color = Color.Black, fontSize = 16.sp, textAlign = TextAlign.Center)
                Row(modifier = Modifier.padding(vertical = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The two links only call the view callbacks and leave show unchanged, so the
                    // dialog is still there when the user returns.
                    Text("《用户协议》", modifier = Modifier.clickable { viewUserAgreement.invoke() }, color = Color.Blue, style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold, textDecoration = TextDecoration.Underline))
                    // clickable covers only each link's own Text, so this 10dp gap keeps the two
                    // tap areas apart.
                    Spacer(modifier = Modifier.width(10.dp))
                    Text("《隐私政策》", modifier = Modifier.clickable { viewPrivacyPolicy.invoke() }, color = Color.Blue, style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold, textDecoration = TextDecoration.Underline))
                }
                Spacer(modifier = Modifier.height(1.dp).fillMaxWidth().background(Color.White))
                // In the 300dp column the weights give each button (300 - 1) / 2 = 149.5dp.
                Row(modifier = Modifier.fillMaxWidth().height(40.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Reject sits on the left and calls onCancel. Its label comes from
                    // DialogButtonSlots.rejectLabel.
                    Button(
                        onClick = { onCancel.invoke() },
                        modifier = Modifier.weight(1f),
                        colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = Color.White),
                        content = DialogButtonSlots.rejectLabel
                    )
                    Spacer(modifier = Modifier.width(1.dp).fillMaxHeight().background(Color.White))
                    // Agree sits on the right and calls onSure. Its label comes from
                    // DialogButtonSlots.agreeLabel.
                    Button(
                        onClick = { onSure.invoke() },
                        modifier = Modifier.weight(1f),
                        colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = Color.White),
                        content = DialogButtonSlots.agreeLabel
                    )
                }
            }
        }
    }
}

/**
 * Handles dismiss requests for the privacy dialog. Its body is empty, so consent can only end
 * through one of the two buttons.
 */
fun dismissPrivacyDialog() {
}

// 预览删除对话框
@Preview
@Composable
fun previewDeleteDialog() {
    // The preview passes show = true so the dialog renders, and onSure does nothing.
    showTextDialog(
        show = true,
        onSure = { dismissPreviewDialog() },
        content = "是否删除该习惯"
    )
}

/**
 * The body is empty, so the preview's button has no effect and the dialog stays rendered.
 */
fun dismissPreviewDialog() {
}
