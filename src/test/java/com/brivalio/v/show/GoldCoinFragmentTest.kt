package com.brivalio.v.show

import android.Manifest.permission.READ_PHONE_STATE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jingling.common.app.AppConfig
import com.jingling.common.app.PayResult
import com.jingling.common.app.YiDunAuthModel
import com.jingling.common.app.sharedViewModel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import unnamed.AdSwitchConfig
import unnamed.Backend
import unnamed.SpUtil

@RunWith(RobolectricTestRunner::class)
class GoldCoinFragmentTest {
    private val backend get() = AppConfig.instance.backend
    private lateinit var activity: MainActivity
    private val grid get() = activity.findViewById<RecyclerView>(R.id.rv_red_paper)
    private val toast get() = ShadowToast.getTextOfLatestToast()

    private fun start(alipay: Boolean = false, phone: Boolean = false, setUp: Backend.() -> Unit = {}) {
        SpUtil.putBoolean("IS_SUCCESS_ALIPAY", alipay)
        if (phone) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE)
        backend.setUp()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun view(id: Int): View = activity.findViewById(id)
    private fun idle() = shadowOf(getMainLooper()).idle()
    private fun click(id: Int) = view(id).performClick().also { idle() }
    private fun pick(i: Int) = grid.findViewHolderForAdapterPosition(i)!!.itemView.performClick().also { idle() }
    private fun picked() = (0 until grid.childCount).filter { grid.getChildAt(it).isSelected }
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).size
    private fun post() = sharedViewModel.redPaperResult.setValue(backend.redPaper()).also { idle() }

    @Test
    fun opensWithTheBackendsOptions() {
        start()
        assertEquals(3, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals(5, grid.childCount)
        assertEquals(listOf(0), picked())
        assertEquals("30000", activity.findViewById<TextView>(R.id.tv_yb_num).text)
        assertEquals("≈3.0元", activity.findViewById<TextView>(R.id.tv_yb_yuan).text)
        assertTrue(shadowOf(activity.findViewById<WebView>(R.id.wv_rule)).lastLoadedUrl.contains("提现规则"))
        assertTrue(view(R.id.btn_withdraw).isEnabled)
        pick(2)
        post()
        backend.options.clear()
        post()
        assertEquals(listOf(2), picked())
    }

    @Test
    fun pickFollowsThe03Rule() {
        start()
        click(R.id.tv_wechat)
        pick(1)
        assertEquals(listOf(1), picked())
        assertFalse(view(R.id.btn_withdraw).isEnabled)
        assertFalse(view(R.id.tv_wechat).isSelected)
        pick(2)
        assertTrue(view(R.id.btn_withdraw).isEnabled)
        assertFalse(view(R.id.tv_wechat).isSelected)
        click(R.id.tv_wechat)
        pick(3)
        assertTrue(view(R.id.tv_wechat).isSelected)
    }

    @Test
    fun channelChoiceShows() {
        start()
        click(R.id.tv_wechat)
        assertTrue(view(R.id.tv_wechat).isSelected)
        assertFalse(view(R.id.tv_alipay).isSelected)
        click(R.id.tv_alipay)
        assertFalse(view(R.id.tv_wechat).isSelected)
        assertTrue(view(R.id.tv_alipay).isSelected)
    }
}
