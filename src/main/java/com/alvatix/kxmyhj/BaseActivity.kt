/*
 * Gives view-binding screens a shared setup: onCreate gets the binding from createBinding and
 * makes its root the content. It then makes the status bar translucent and, when isFullScreen is
 * true, lays out fullscreen with light status-bar icons, before calling initViews.
 */
package com.alvatix.kxmyhj

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding

/**
 * 所有页面的基类，实现约定方法
 */
abstract class BaseActivity<V : ViewBinding> : AppCompatActivity() {
    lateinit var binding: V

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // binding is lateinit, so subclasses may read it from initViews onward but not earlier.
        binding = createBinding()
        setContentView(binding.root)

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        if (isFullScreen()) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        initViews()
    }

    abstract fun createBinding(): V

    open fun isFullScreen(): Boolean {
        return false
    }

    abstract fun initViews()
}
