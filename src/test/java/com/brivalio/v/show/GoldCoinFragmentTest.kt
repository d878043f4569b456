/*
 * Drives MainActivity and its gold-coin fragment under Robolectric against the in-process Backend,
 * checking the grid, the channel choice and each withdraw path. start prepares preferences, the
 * phone permission and the backend before the activity exists. The helpers click views and drain
 * the main looper so that LiveData answers land before each assertion, and post pushes a fresh
 * backend result so that later backend changes reach the screen.
 */
package com.brivalio.v.show

import android.Manifest.permission.READ_PHONE_STATE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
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
    /**
     * The Application, and with it this Backend, is new in each test, so every test begins at a
     * balance of 30000, a rate of 10000, three payouts and five options.
     */
    private val backend get() = AppConfig.instance.backend
    private lateinit var activity: MainActivity
    private val grid get() = activity.findViewById<RecyclerView>(R.id.rv_red_paper)
    private val toast get() = ShadowToast.getTextOfLatestToast()

    /**
     * Set-up runs before the activity is built because its onStart posts the backend's first
     * result; alipay = true stands for an Alipay account that needs no binding.
     */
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
        // 30000 元宝 at a rate of 10000 gives 3.0, shown as ≈3.0元.
        assertEquals("30000", activity.findViewById<TextView>(R.id.tv_yb_num).text)
        assertEquals("≈3.0元", activity.findViewById<TextView>(R.id.tv_yb_yuan).text)
        assertTrue(shadowOf(activity.findViewById<WebView>(R.id.wv_rule)).lastLoadedUrl.contains("提现规则"))
        assertTrue(view(R.id.btn_withdraw).isEnabled)
        pick(2)
        // The pick survives a refresh, and a refresh with no options leaves the grid and its pick
        // as they were.
        post()
        backend.options.clear()
        post()
        assertEquals(listOf(2), picked())
    }

    @Test
    fun pickFollowsThe03Rule() {
        start()
        click(R.id.tv_wechat)
        // Picking the 0.1元 option turns WeChat off and disables withdraw; the 1.0元 pick enables
        // the button again without reselecting WeChat, and the 2.0元 pick keeps a reselected
        // WeChat.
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

    @Test
    fun withdrawClickGuards() {
        start { options.clear() }
        // With no options nothing is picked, so the click logs no Analytics event.
        click(R.id.btn_withdraw)
        assertEquals(0, logs("Analytics"))
        backend.options += Backend().options
        post()
        // Option 4 is 50元, or 500000 元宝 at a rate of 10000, against a balance of 30000.
        pick(4)
        click(R.id.btn_withdraw)
        assertEquals("元宝不足", toast)
        pick(0)
        click(R.id.btn_withdraw)
        // One event for each click with a pick; by now one QuickLogin prefetch is logged.
        assertEquals(2, logs("Analytics"))
        assertEquals(1, logs("QuickLogin"))
        // The posted result carries payNum2 0, so the click gets the daily-limit toast.
        backend.payNum2 = 0
        post()
        click(R.id.btn_withdraw)
        assertEquals("今日付款次数超过限制，请明日再来！", toast)
    }

    @Test
    fun bindsTheChosenAccountFirst() {
        start()
        click(R.id.tv_wechat)
        // With WeChat unbound, the first click only binds it and the balance stays 30000; the
        // second click pays option 0, 0.3元, for 3000 元宝.
        click(R.id.btn_withdraw)
        assertEquals(true, sharedViewModel.wechatBound.value)
        assertEquals(30000, backend.balance)
        click(R.id.btn_withdraw)
        assertEquals("提现成功，0.3元已转入微信", toast)
        click(R.id.tv_alipay)
        click(R.id.btn_withdraw)
        assertEquals(true, sharedViewModel.alipayBound.value)
        click(R.id.btn_withdraw)
        assertEquals("提现成功，0.3元已转入支付宝", toast)
    }

    @Test
    fun captchaThenPhoneCheck() {
        start(alipay = true, phone = true) { verifyCaptcha = true }
        // With the captcha required and the permission held, option 2 (1.0元) costs 10000 元宝, and
        // the refreshed grid picks option 0 again.
        pick(2)
        click(R.id.btn_withdraw)
        assertEquals(20000, backend.balance)
        assertEquals(listOf(0), picked())
        // Without a captchaId the captcha issues no token, so the check fails with 验证失败 and
        // nothing is withdrawn.
        backend.options[0] = backend.options[0].copy(captchaId = "")
        post()
        click(R.id.btn_withdraw)
        assertEquals("验证失败", toast)
        assertEquals(20000, backend.balance)
    }

    @Test
    fun phoneCheckFollowsEachPermissionAnswer() {
        start(alipay = true)
        // Permission answers denied, denied, granted; the toast appears and two payouts of 10000
        // 元宝 leave 10000.
        listOf(PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_GRANTED).forEach { answer ->
            pick(2)
            click(R.id.btn_withdraw)
            val request = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(answer))
            idle()
        }
        assertTrue(ShadowToast.showedToast("缺少该权限可能导致一键验证失败!"))
        assertEquals(10000, backend.balance)
        // A pair that QuickLogin never issued fails the backend's phone check, so the screen shows
        // 验证失败.
        sharedViewModel.yiDunAuthModel.value = YiDunAuthModel("forged", "pair")
        assertEquals("验证失败", toast)
    }

    @Test
    fun bigOptionExplainsFirst() {
        // The switch lives in a process-wide object; turning it off again also sets up the second
        // half's no-ad case.
        AdSwitchConfig.instance.isDialog_bottom_ad_switch = true
        start(alipay = true, phone = true) { verifyCaptcha = true }
        pick(3)
        // Option 3 is the big 2.0元 one, so a dialog with the yzsm text opens first; confirming
        // pays 20000 元宝.
        click(R.id.btn_withdraw)
        var dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<TextView>(R.id.tv_msg).text.contains("大额提现"))
        assertEquals(1, dialog.findViewById<ViewGroup>(R.id.fl_ad_container).childCount)
        dialog.findViewById<View>(R.id.verify_btn).performClick()
        idle()
        assertEquals(10000, backend.balance)
        AdSwitchConfig.instance.isDialog_bottom_ad_switch = false
        backend.verifyCaptcha = false
        backend.balance = 30000
        post()
        pick(3)
        click(R.id.btn_withdraw)
        dialog = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.fl_ad_container).visibility)
        // Closing withdraws nothing; the next click opens the dialog again.
        dialog.findViewById<View>(R.id.closeIv).performClick()
        assertFalse(dialog.isShowing)
        click(R.id.btn_withdraw)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.verify_btn).performClick()
        idle()
        assertEquals(10000, backend.balance)
    }

    @Test
    fun backendRefusesAndTakesNothing() {
        start(alipay = true)
        // No post follows, so the screen still shows 30000 and each refusal comes from the
        // backend; option 0 costs 3000 元宝.
        backend.balance = 1000
        click(R.id.btn_withdraw)
        assertEquals("元宝不足", toast)
        backend.balance = 30000
        backend.payNum2 = 0
        click(R.id.btn_withdraw)
        assertEquals("今日付款次数超过限制，请明日再来！", toast)
        backend.payNum2 = 3
        // Removing option 0 leaves the picked id 1 unknown to the backend, which answers 无此提现档位.
        backend.options.removeAt(0)
        click(R.id.btn_withdraw)
        assertEquals("无此提现档位", toast)
        assertEquals(30000, backend.balance)
    }

    @Test
    fun withdrawFlagWithdrawsUnlessRedPaperWithdraws() {
        start()
        // While IS_RED_PAPER_WITH_DRAW is set, the flag withdraws nothing; once it is cleared, the
        // flag pays option 0 to Alipay, the default channel.
        SpUtil.putBoolean("IS_RED_PAPER_WITH_DRAW", true)
        sharedViewModel.withdrawFlag.value = true
        assertEquals(30000, backend.balance)
        SpUtil.putBoolean("IS_RED_PAPER_WITH_DRAW", false)
        sharedViewModel.withdrawFlag.value = true
        assertEquals("提现成功，0.3元已转入支付宝", toast)
    }

    @Test
    fun paymentIsRecordedOnce() {
        start()
        sharedViewModel.payResult.value = PayResult("A1", "1", "6")
        assertEquals("支付成功：6 元", toast)
        sharedViewModel.payResult.value = PayResult("A1", "1", "6")
        assertEquals("订单A1已提交", toast)
    }

    @Test
    fun heldPermissionRefreshesAuthOnceAtStart() {
        start(phone = true)
        assertEquals(1, logs("QuickLogin"))
    }
}
