/*
 * Builds the settings screen: a reusable row with a title and a trailing arrow, and a screen with
 * a back button and two such rows. A remembered boolean decides whether the shared confirm dialog
 * is composed. The reset row only sets that boolean to true, and the dialog's callbacks set it
 * back to false. Only confirm calls mainViewModel.resetRiddle and shows a toast. Back and about
 * navigation are left entirely to the lambdas the caller passes in.
 */
package app.about

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvatix.kxmyhj.MainViewModel
import com.alvatix.kxmyhj.R

/**
 * habitTitle is shown as given, and a tap anywhere on the red rounded row, not only on the arrow,
 * calls onClick.
 */
@Composable
fun SettingItem(habitTitle: String, onClick: () -> Unit) {
    // Padding is applied after clickable, so the 20dp padding is part of the tap area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Color.Red,
                RoundedCornerShape(10.dp)
            )
            .clickable(onClick = onClick)
            .padding(20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(habitTitle, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // The weighted spacer takes all leftover width in the row, so the arrow icon always sits
        // at the right edge, whatever the title length.
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        )
        // A null content description marks the arrow as decorative for accessibility.
        Icon(Icons.Default.KeyboardArrowRight, null, modifier = Modifier.size(25.dp))
    }
}

/**
 * onBack and toAbout are called directly from the back image and the about row. The screen keeps
 * no navigation state of its own.
 */
@Composable
fun SettingScreen(mainViewModel: MainViewModel, onBack: () -> Unit, toAbout: () -> Unit) {
    // remember keeps the dialog flag across recompositions only. It is not restored after the
    // activity is recreated.
    val showDialog = remember { mutableStateOf(false) }
    // LocalContext can only be read during composition, so the Context is captured here for the
    // toast inside the onSure callback.
    val context = LocalContext.current
    // The dialog is driven only by showDialog. Confirm and cancel both close it, but only confirm
    // calls resetRiddle and shows the toast.
    showConfirmDialog(
        show = showDialog.value,
        onSure = {
            showDialog.value = false
            mainViewModel.resetRiddle()
            Toast.makeText(context, "重置成功", Toast.LENGTH_SHORT).show()
        },
        onCancel = { showDialog.value = false },
        title = "重置记录",
        content = "确定要重置记录吗？",
        sureText = "确定",
        cancelText = "取消"
    )
    // The 16dp side padding keeps both rows and the header off the screen edges. Items are stacked
    // from the top.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // align(Start) overrides the column's centered alignment, so the back button stays at the
        // left.
        Row(
            modifier = Modifier
                .height(100.dp)
                .align(Alignment.Start),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The 40dp image is the only tap target in the 100dp header row. Tapping it calls
            // onBack with no confirmation.
            Image(
                painter = painterResource(id = R.mipmap.ic_back),
                contentDescription = "icon",
                modifier = Modifier
                    .height(40.dp)
                    .clickable(onClick = {
                        onBack()
                    })
            )
        }
        // Tapping this item only opens the confirmation dialog. The reset itself waits for
        // confirm.
        SettingItem("重置记录") {
            showDialog.value = true
        }
        // Puts a 16dp gap between the reset row and the about row.
        Spacer(modifier = Modifier.height(16.dp))
        SettingItem("关于") {
            // Navigates right away, with no confirmation step, unlike the reset row above it.
            toAbout()
        }
    }
}
