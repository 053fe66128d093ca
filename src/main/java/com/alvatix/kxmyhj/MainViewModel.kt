/*
 * Holds the riddle game's state as Compose state plus a StateFlow of the current riddle. On
 * creation it works on the IO dispatcher: it reads the first-launch flag and saved index from
 * DataStoreManager, fills the Room table from the bundled JSON when the table is empty, loads the
 * riddle for the saved index, and then reads the ad-watch count. nextRiddle and resetRiddle save
 * the new index before reloading, so a restart resumes at the same riddle.
 */
package com.alvatix.kxmyhj

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.core.AdWatchPrefs
import app.core.RiddleParser
import app.core.appContext
import com.alvatix.kxmyhj.database.MyRoomDataBase
import com.alvatix.kxmyhj.database.Riddle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {

    val firstLaunch = mutableStateOf(true)

    /**
     * Zero-based position; the riddle fetched is the one with id currentIndex + 1, and -1 means no
     * riddle exists at that id.
     */
    val currentIndex = mutableIntStateOf(0)

    private val riddleFlow = MutableStateFlow<Riddle?>(null)
    val riddleState = riddleFlow.asStateFlow()

    /** 已看广告数量 **/
    val adCount = mutableIntStateOf(0)

    // 提示语
    val tipText = mutableStateOf("")

    // 显示答案
    val showAnswer = mutableStateOf(false)

    // 回答正确
    val isCorrect = mutableStateOf(false)

    // 是否已经显示弹窗
    val isDialogShown = mutableStateOf(false)

    init {
        viewModelScope.launch(Dispatchers.IO) {
            // 设置初始页面
            firstLaunch.value =
                DataStoreManager.getInstance().getBoolean("first_launch", true)
            // 获取当前关卡索引
            currentIndex.intValue = DataStoreManager.getInstance().getInt("current", 0)

            // Seeding has to finish first, so that loadRiddle on a fresh install reads from a
            // filled table.
            loadData()
            loadRiddle()

            // 获取已广告观看数量
            adCount.intValue = AdWatchPrefs.getWatchCount()
        }
    }

    fun addAdCount() {
        viewModelScope.launch(Dispatchers.IO) {
            adCount.intValue = adCount.intValue + 1

            // 记录看过广告的次数
            AdWatchPrefs.recordAdWatch()
        }
    }

    /**
     * The tip is picked from isCorrect, so isCorrect must be set before this is called with true;
     * hiding leaves tipText as it was.
     */
    fun setShowAnswer(show: Boolean) {
        showAnswer.value = show
        if (show) {
            if (isCorrect.value) {
                tipText.value = riddleState.value?.correctStr ?: ""
            } else {
                tipText.value = riddleState.value?.tips ?: ""
            }
        }
    }

    /** 初始化数据 **/
    private suspend fun loadData() {
        val riddles = MyRoomDataBase.getMyRoomDataBase().riddle().getAllRiddles()
        // Any existing row means the table was already seeded, so later launches skip parsing and
        // insert no duplicate rows.
        if(riddles.isNotEmpty()){
            return
        }

        // 解析资源文件
        val riddleList = RiddleParser.loadRiddles(appContext, "dengmi.json")

        // 存储到 Room
        MyRoomDataBase.getMyRoomDataBase().riddle().insertAll(riddleList)
    }

    private suspend fun loadRiddle() {
        // Index 0 maps to riddle id 1, index 4 to id 5.
        val riddle = MyRoomDataBase.getMyRoomDataBase().riddle().getRiddle(currentIndex.intValue + 1)
        if (riddle == null) {
            // Running past the last id gives -1; a later nextRiddle then moves to 0 and loads id 1
            // again.
            currentIndex.intValue = -1
            riddleFlow.value = null
            return
        }

        riddleFlow.value = riddle
    }

    fun nextRiddle() {
        viewModelScope.launch(Dispatchers.IO) {
            currentIndex.intValue += 1
            // The index is stored before loading, so a crash during the load still resumes at the
            // new index.
            DataStoreManager.getInstance().putInt("current", currentIndex.intValue)
            loadRiddle()
        }
    }

    fun resetRiddle() {
        viewModelScope.launch(Dispatchers.IO) {
            currentIndex.intValue = 0
            DataStoreManager.getInstance().putInt("current", currentIndex.intValue)
            loadRiddle()
        }
    }

    /** 更改是否第一次进入 **/
    fun setFirstLaunch(value: Boolean) {
        // Only the stored flag changes; firstLaunch in this instance keeps its value until the
        // next creation.
        viewModelScope.launch(Dispatchers.IO) {
            DataStoreManager.getInstance().putBoolean("first_launch", value)
        }

    }

}
