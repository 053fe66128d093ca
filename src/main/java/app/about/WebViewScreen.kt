/*
 * Builds a full-screen page with a white 90dp top bar holding a back arrow, and below it an
 * embedded WebView. The WebView shows a file from the app's assets. WebPage lays out the screen. A
 * tap on the arrow goes through onBackClick to the caller's onBack. AndroidView's factory calls
 * createWebView, which configures the WebView and starts loading the asset named by fileName.
 */
package app.about

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

object WebViewScreen {

    @Composable
    fun WebPage(
        fileName: String,
        onBack: () -> Unit
    ) {
        // The Column stacks the bar above the WebView. The WebView also asks for fillMaxSize, so
        // it takes whatever height the 90dp bar leaves.
        Column(
            modifier = Modifier
                .fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 使用一个Box布局，左侧放置返回图标，整个布局设置白色背景
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(90.dp)  // 设置高度为90.dp
                    .background(Color.White)  // 白色背景
                    .padding(horizontal = 15.dp, vertical = 0.dp)
                    .statusBarsPadding(),  // 状态栏内边距
                contentAlignment = Alignment.TopStart  // 内容左上对齐
            ) {
                // align(CenterStart) overrides the Box's TopStart alignment, so the arrow sits
                // vertically centered at the left edge.
                Icon(
                    imageVector = Icons.Default.ArrowBack,  // 返回图标
                    contentDescription = null,
                    modifier = Modifier
                        .size(25.dp)  // 图标大小设置为25dp
                        .align(Alignment.CenterStart)
                        .clickable { onBackClick(onBack) }
                )
            }

            // WebView内容
            AndroidView(
                factory = { context ->
                    createWebView(fileName,context)
                },
                modifier = Modifier.fillMaxSize()
            )
        }
    }

    @JvmStatic
    private fun onBackClick(onBack: () -> Unit){
        onBack.invoke()
    }

    @JvmStatic
    private fun createWebView(fileName:String,context: Context):WebView{
        return WebView(context).apply {
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // URLs to another app.
            webViewClient = WebViewClient()
            settings.javaScriptEnabled = true  // 启用JavaScript
            loadUrl("file:///android_asset/$fileName")  // 加载assets中的本地文件
        }
    }
}
