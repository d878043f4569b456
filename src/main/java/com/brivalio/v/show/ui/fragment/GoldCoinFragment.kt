/*
 * Shows the withdrawal amounts as a three-column grid and takes a withdrawal through account
 * binding, optional verification and a final request. The shared redPaperResult fills the grid and
 * sets the selection fields (userId, money, captchaId, verifyMode, verifyPhone), and an item click
 * overwrites the same fields. A withdraw click checks the balance and the daily count, then either
 * starts WeChat or Alipay binding or calls startVerification, which picks captcha, phone auth or a
 * direct withdrawal. Results come back through observers. initView must register
 * permissionLauncher, and initData must build captchaListener, before those paths run.
 */
package com.brivalio.v.show.ui.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.jingling.common.app.AppConfig
import com.jingling.common.app.sharedViewModel
import com.jingling.common.dialog.VerifyDialog
import com.jingling.common.model.videoshow.RedPaperModel
import com.jingling.mvvm.base.BaseDbFragment
import com.jingling.mvvm.ext.setupRecyclerView
import com.netease.nis.captcha.Captcha
import com.netease.nis.captcha.CaptchaConfiguration
import com.netease.nis.captcha.CaptchaListener
import com.brivalio.v.auth.yidun.OneClickLoginHelper
import com.brivalio.v.show.R
import com.brivalio.v.show.adapter.GoldCoinAdapter
import com.brivalio.v.show.databinding.FragmentGoldCoinBinding
import com.brivalio.v.show.viewmodel.RedPaperViewModel
import me.hgj.jetpackmvvm.ext.view.gone
import unnamed.AdConfig
import unnamed.AdManager
import unnamed.AdSwitchConfig
import unnamed.Analytics
import unnamed.LogUtils
import unnamed.SpUtil
import unnamed.ToastUtils
import unnamed.WechatBindHelper
import unnamed.WechatLoginHelper

class GoldCoinFragment : BaseDbFragment<RedPaperViewModel, FragmentGoldCoinBinding>() {

    private val goldCoinAdapter: GoldCoinAdapter by lazy {
        GoldCoinAdapter()
    }
    private val tag = "GoldCoinFragment"
    /**
     * String form of the last applied list. The observer rebuilds the grid and resets the
     * selection only when this changes. requestWithdraw clears it, so the next result, even an
     * identical one, selects the first item again.
     */
    private var lastUserYbList = ""
    private var userId = ""
    /**
     * Amount of the selected item. onWithdrawClick compares it with ybToYuan: money 0.5 against
     * ybToYuan 0.3 shows a toast and stops.
     */
    private var money = 0.0
    private var ybToYuan = 0.0
    private var verifyCaptcha = false
    private var verifyPhone = false
    private var verifyMode = ""
    /**
     * Payments left for the day, taken from payNum2. A withdraw click stops when it is zero or
     * below.
     */
    private var payNum = 0
    private var captchaListener: CaptchaListener? = null
    private var captchaId = ""

    /**
     * Set by updateWithdrawState when the last amount it saw was below 0.3, so that the next
     * permitted amount clears the WeChat selection once.
     */
    private var lowBalance = false

    private var selectedUser: RedPaperModel.Result.LList.UserYb? = null

    /**
     * Makes the startAuthWithRefresh branch of requestVerify run at most once per fragment
     * instance.
     */
    private var authShown = false

    private lateinit var permissionLauncher: ActivityResultLauncher<String>

    override fun layoutId(): Int = R.layout.fragment_gold_coin

    override fun onDestroyView() {
        super.onDestroyView()
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun createObserver() {
        super.createObserver()

        // On success, items that need phone verification go on to the permission check and phone
        // auth; all other items withdraw at once.
        mViewModel.verifyResult.observe(viewLifecycleOwner) {
            if (it.result == true) {
                if (verifyPhone) {
                    checkPhonePermission()
                } else {
                    requestWithdraw()
                }
            } else {
                ToastUtils.showShort("验证失败")
            }
        }

        sharedViewModel.redPaperResult.observeInFragment(this) { result ->
            if (isFragmentDestroy()) return@observeInFragment
            // An empty list is ignored, which keeps the previous grid and selection. The guard
            // also makes the data[0] and userYbList[0] reads below valid.
            if (result.lList.userYbList.isNotEmpty()) {
                mViewModel.apply {
                    verifyCaptcha = result.isVerifyCaptcha
                    userYbNum.value = result.userYbNum
                    ybToYuanText.value = "≈${result.ybToYuan}元"
                    guiZeUrl.value = result.ybGuiZeUrl
                    ybToYuan = result.ybToYuan.toDouble()
                    payNum = result.payNum2
                    // Comparing toString output skips the reset when the same list arrives again,
                    // so a user's pick survives repeated refreshes.
                    if (lastUserYbList != result.lList.userYbList.toString()) {
                        lastUserYbList = result.lList.userYbList.toString()
                        goldCoinAdapter.apply {
                            setList(result.lList.userYbList)
                            // Preselects the first item, and the lines after it copy that item's
                            // fields, just as an item click would.
                            data[0].select = true
                            notifyDataSetChanged()
                        }
                        selectedUser = result.lList.userYbList[0]
                        userId = result.lList.userYbList[0].id.toString()
                        money = result.lList.userYbList[0].money
                        captchaId = result.lList.userYbList[0].captchaId
                        verifyMode = result.lList.userYbList[0].verifyMode
                        verifyPhone = result.lList.userYbList[0].isVerifyPhone == 1
                        updateWithdrawState(result.lList.userYbList[0].money)
                    }
                }
            }
        }

        // Exchanges the authorization code for a token using the fixed grant type; the token comes
        // back through wechatLoginRequest.
        sharedViewModel.wechatAuthCode.observeInFragment(this) { code ->
            if (isFragmentDestroy()) return@observeInFragment
            mViewModel.requestWechatToken(
                "YOUR_WECHAT_APP_ID",
                "YOUR_WECHAT_APP_SECRET",
                code,
                "authorization_code"
            )
        }

        mViewModel.wechatLoginRequest.observe(viewLifecycleOwner) { token ->
            if (isFragmentDestroy()) return@observe
            WechatLoginHelper.getInstance().loginWithCode(token, activity)
        }

        sharedViewModel.payResult.observeInFragment(this) { payChannelResponse ->
            if (isFragmentDestroy()) return@observeInFragment
            mViewModel.submitPay(
                payChannelResponse.orderNo,
                payChannelResponse.payType,
                payChannelResponse.amount
            )
        }

        sharedViewModel.yiDunAuthModel.observeInFragment(this) { loginModel ->
            if (isFragmentDestroy()) return@observeInFragment
            mViewModel.verifyAuth(loginModel.token, loginModel.accessToken)
        }

        // Withdraws only when the stored IS_RED_PAPER_WITH_DRAW flag reads false.
        // checkPhonePermission writes false to that key before any phone auth starts.
        sharedViewModel.withdrawFlag.observeInFragment(this){
            if (!SpUtil.getBoolean("IS_RED_PAPER_WITH_DRAW")) {
                requestWithdraw()
            }
        }
    }

    /**
     * Example trace: 0.2 disables withdrawal, clears WeChat and sets lowBalance. A following 1.0
     * clears WeChat again, enables withdrawal and resets lowBalance. A following 2.0 leaves WeChat
     * as it was.
     */
    private fun updateWithdrawState(money: Double) {
        if (money < 0.3) {
            mViewModel.wechatSelected.value = false
            mViewModel.withdrawEnabled.value = false
            lowBalance = true
        } else {
            if (lowBalance) {
                mViewModel.wechatSelected.value = false
            }
            mViewModel.withdrawEnabled.value = true
            lowBalance = false
        }
    }

    override fun initView(savedInstanceState: Bundle?) {

        // The layout binds its click handlers and view model fields through these two variables.
        mDatabind.click = WithdrawClickHandler()
        mDatabind.vm = mViewModel

        // Registration happens here because the Activity Result API requires launchers to be
        // registered before the fragment reaches STARTED; checkPhonePermission launches it later.
        permissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (!isGranted) {
                ToastUtils.showLong("缺少该权限可能导致一键验证失败!")
            }
            // A grant starts the auth; a denial adds a warning toast and goes on through the
            // refresh path, which is guarded by authShown and so runs only if it has not run before.
            requestVerify(isGranted = isGranted, checkPhonePermission = true)
        }

        if (ContextCompat.checkSelfPermission(
                mActivity,
                Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // When the permission is already held at start, the auth is started early. This sets
            // authShown, so a later denial does not start it again.
            requestVerify(isGranted = false, checkPhonePermission = false)
        }

        initRecyclerView()

    }

    override fun initData() {
        // Built once and reused by every startCaptcha call, which passes it to each new
        // configuration.
        if (captchaListener == null) {
            captchaListener = object : CaptchaListener {
                override fun onValidate(result: String, validate: String, msg: String) {
                    LogUtils.d(tag, "YiDunVerify result = $result validate = $validate msg = $msg")
                    //一般根据validate == null来简单判断验证码是否验证成功，成功之后会有validate返回值。
                    mViewModel.submitValidate(validate, captchaId)
                    if (!TextUtils.isEmpty(validate)) {
                        LogUtils.d(tag, "YiDunVerify 验证成功 ")
                    } else {
                        LogUtils.d(tag, "YiDunVerify 验证失败 ")
                        ToastUtils.showShort("验证失败")
                    }
                }

                override fun onError(code: Int, msg: String) {
                    LogUtils.d(tag, "YiDunVerify code = $code msg = $msg")
                }

                //验证码被关闭的回调
                override fun onClose(closeType: Captcha.CloseType) {
                    when (closeType) {
                        Captcha.CloseType.USER_CLOSE -> LogUtils.d(
                            tag,
                            "YiDunVerify onClose 用户关闭验证码 "
                        )

                        Captcha.CloseType.VERIFY_SUCCESS_CLOSE -> LogUtils.d(
                            tag,
                            "YiDunVerify onClose 校验通过，流程自动关闭 "
                        )

                        Captcha.CloseType.TIP_CLOSE -> LogUtils.d(
                            tag,
                            "YiDunVerify onClose loading关闭"
                        )

                        else -> {}
                    }
                }

                //验证码打开的回调
                override fun onReady() {
                    LogUtils.d(tag, "YiDunVerify onReady")
                }
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun initRecyclerView() {
        // Grid with three items per row, backed by the lazily created adapter.
        mDatabind.rvRedPaper.setupRecyclerView(
            GridLayoutManager(context, 3), goldCoinAdapter, false
        )
        goldCoinAdapter.run {
            // Copies the same fields the result observer sets, then keeps exactly one item
            // selected: every item is cleared before the tapped one is marked.
            setOnItemClickListener { _, _, position ->
                val dataList = data

                selectedUser = dataList[position]
                userId = dataList[position].id.toString()
                money = dataList[position].money
                captchaId = dataList[position].captchaId
                verifyMode = dataList[position].verifyMode
                verifyPhone = dataList[position].isVerifyPhone == 1

                updateWithdrawState(dataList[position].money)

                // 清除所有选中状态
                for (item in dataList) {
                    item.select = false
                }

                // 设置当前选中项
                dataList[position].select = true

                // 刷新所有item（而不是单个）
                notifyDataSetChanged()
            }
        }
    }

    inner class WithdrawClickHandler {
        /**
         * Checks run in this order: nothing loaded (empty userId) returns silently, the click is
         * tracked, then balance, then daily count; only then does the account branch run.
         */
        fun onWithdrawClick() {
            if (userId.isEmpty()) return
            Analytics.getInstance().trackEvent(
                AppConfig.instance,
                "yuanbaodrawout_click"
            )
            if (money > ybToYuan) {
                ToastUtils.showShort("元宝不足")
                return
            }
            if (payNum <= 0) {
                ToastUtils.showShort("今日付款次数超过限制，请明日再来！")
                return
            }
            // Called on every click that passes the checks, with checkPhonePermission false and
            // without the authShown guard.
            OneClickLoginHelper.getInstance().startAuthWithRefresh(mActivity, false)
            val wechatSelected = mViewModel.wechatSelected.value == true
            if (wechatSelected) {
                val wechatSuccess = SpUtil.getBoolean("IS_SUCCESS_WECHAT")
                val wechatBound = sharedViewModel.wechatBound.value ?: false
                // Binding counts as done if either the stored success flag or the shared bound
                // value is true; otherwise binding starts and verification waits for a later
                // click.
                if (!wechatSuccess && !wechatBound) {
                    WechatBindHelper.getInstance().bindWechat(activity)
                } else {
                    startVerification()
                }
            } else {
                val alipaySuccess = SpUtil.getBoolean("IS_SUCCESS_ALIPAY")
                val alipayBound = sharedViewModel.alipayBound.value ?: false
                if (!alipaySuccess && !alipayBound) {
                    // Alipay is the path whenever WeChat is not selected, including when
                    // wechatSelected has no value yet.
                    mViewModel.requestAlipayLogin()
                } else {
                    startVerification()
                }
            }

        }

        fun disableWithdrawFlag() {
            mViewModel.wechatSelected.value = false
        }

        fun enableWithdrawFlag() {
            mViewModel.wechatSelected.value = true
        }

    }

    /**
     * With the permission granted, startAuth runs on every call. Otherwise startAuthWithRefresh
     * runs only on the first call and passes checkPhonePermission through. Nothing happens once
     * the fragment is detached.
     */
    private fun requestVerify(isGranted: Boolean, checkPhonePermission: Boolean) {
        val activity = activity ?: return
        if (isGranted) {
            OneClickLoginHelper.getInstance().startAuth(activity)
        } else {
            if (!authShown) {
                OneClickLoginHelper.getInstance().startAuthWithRefresh(activity, checkPhonePermission)
                authShown = true
            }
        }
    }

    private fun requestWithdraw() {
        val wechatSelected = mViewModel.wechatSelected.value == true
        // The third argument is "1" when WeChat is selected and "2" otherwise; the other arguments
        // are fixed.
        mViewModel.withdraw("2", userId, if (wechatSelected) "1" else "2", "")
        lastUserYbList = ""
    }

    /**
     * verifyCaptcha takes precedence over verifyPhone. Items with isBig first show the dialog
     * (mode 2 for captcha, 1 for phone); other items go straight to the check. With neither flag
     * set, the withdrawal is sent at once.
     */
    private fun startVerification() {
        if (verifyCaptcha) {
            if (selectedUser?.isBig == true) {
                showVerifyDialog(2)
            } else {
                startCaptcha()
            }
        } else if (verifyPhone) {
            if (selectedUser?.isBig == true) {
                showVerifyDialog(1)
            } else {
                checkPhonePermission()
            }
        } else {
            requestWithdraw()
        }
    }

    /**
     * Any mode other than 2 leads to the phone permission check when the verify button is pressed.
     */
    private fun showVerifyDialog(mode: Int) {
        if (isFragmentDestroy()) return
        val dialog = VerifyDialog(mActivity, true)
        dialog.setCanceledOnTouchOutside(true)
        val view = View.inflate(mActivity, R.layout.dialog_withdraw_verify, null)
        val tvMsg = view.findViewById<TextView>(R.id.tv_msg)
        val btnVerify = view.findViewById<Button>(R.id.verify_btn)
        val btnClose = view.findViewById<ImageView>(R.id.closeIv)
        val adContainer = view.findViewById<FrameLayout>(R.id.fl_ad_container)

        // A banner ad fills the bottom container only when the dialog ad switch is on; otherwise
        // the container is hidden.
        if (AdSwitchConfig.instance.isDialog_bottom_ad_switch) {
            AdManager.instance.showBannerAd(
                mActivity,
                adContainer,
                AdConfig(
                    position = "安全验证弹窗底部"
                )
            )
        } else {
            adContainer.gone()
        }

        // The message comes from the latest shared result's yzsm as compact HTML and scrolls
        // inside the TextView.
        tvMsg.movementMethod = ScrollingMovementMethod.getInstance()
        val resultModel = sharedViewModel.redPaperResult.value
        tvMsg.text = Html.fromHtml(resultModel?.yzsm, Html.FROM_HTML_MODE_COMPACT)
        btnVerify.setOnClickListener {
            // Dismisses before starting verification so the captcha or the permission prompt is
            // not shown over the dialog.
            dialog.dismiss()
            if (mode == 2) {
                startCaptcha()
            } else {
                checkPhonePermission()
            }
        }

        btnClose.setOnClickListener {
            dialog.dismiss()
        }

        dialog.setCustomView(view)
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    private fun startCaptcha() {
        // Mode is MODE_CAPTCHA only when verifyMode equals that exact string; any other value,
        // including empty, gives the intelligent no-sense mode. The timeout is 10000 ms, and debug
        // follows the app flag.
        val captchaConfig = CaptchaConfiguration.Builder()
            .captchaId(captchaId)
            .size("small")
            .mode(
                if (verifyMode == "MODE_CAPTCHA")
                    CaptchaConfiguration.ModeType.MODE_CAPTCHA
                else CaptchaConfiguration.ModeType.MODE_INTELLIGENT_NO_SENSE
            )
            .listener(captchaListener)
            .timeout(10000)
            .debug(AppConfig.instance.isDebug)
            .build(mActivity)
        // Each call creates a fresh configuration from the currently selected item's captchaId and
        // starts validation; the result arrives in captchaListener.onValidate.
        val yiDun = Captcha.getInstance().init(captchaConfig)
        yiDun.validate()
    }

    private fun checkPhonePermission() {
        val activity = activity ?: return
        // Clears the stored withdraw flag, so a later withdrawFlag event goes on to
        // requestWithdraw.
        SpUtil.putBoolean("IS_RED_PAPER_WITH_DRAW", false)
        // With the permission held, the auth starts directly. Without it, the launcher asks, and
        // its callback calls requestVerify with the outcome.
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            requestVerify(isGranted = true, checkPhonePermission = true)
        } else {
            permissionLauncher.launch(Manifest.permission.READ_PHONE_STATE)
        }
    }
}
