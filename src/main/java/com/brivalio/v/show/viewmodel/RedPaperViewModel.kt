/*
 * Holds the gold-coin screen's own LiveData and runs each backend call the screen needs: WeChat
 * token exchange, payment, phone and captcha checks, withdrawal and Alipay binding. Answers for
 * this screen land in its fields, and signals that other observers act on go to the shared view
 * model. Refused calls show their exception message as a short toast.
 */
package com.brivalio.v.show.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.jingling.common.app.AppConfig
import com.jingling.common.app.sharedViewModel
import unnamed.AlipayAuth
import unnamed.ToastUtils
import unnamed.WechatApi

class VerifyResult(val result: Boolean)

/** No member shares a name with a field of the fragment, which sets those inside apply { }. */
class RedPaperViewModel : ViewModel() {
    val verifyResult = MutableLiveData<VerifyResult>()
    val userYbNum = MutableLiveData<Int>()
    val ybToYuanText = MutableLiveData<String>()
    val guiZeUrl = MutableLiveData<String>()
    /**
     * Starts false, so Alipay shows as the chosen channel until WeChat is picked.
     */
    val wechatSelected = MutableLiveData(false)
    val withdrawEnabled = MutableLiveData<Boolean>()
    val wechatLoginRequest = MutableLiveData<String>()
    private val backend get() = AppConfig.instance.backend

    fun requestWechatToken(appId: String, secret: String, code: String, grantType: String) {
        // A null answer from accessToken leaves wechatLoginRequest unset, so no observer fires.
        WechatApi.accessToken(appId, secret, code, grantType)?.let { wechatLoginRequest.value = it }
    }

    fun submitPay(orderNo: String, payType: String, amount: String) {
        ToastUtils.showShort(runCatching { backend.pay(orderNo, payType, amount) }.getOrElse { it.message })
    }

    fun verifyAuth(token: String, accessToken: String) {
        // A passing check raises the shared withdrawFlag instead of withdrawing here; only a
        // failing one reports through verifyResult.
        if (backend.checkPhone(token, accessToken)) {
            sharedViewModel.withdrawFlag.value = true
        } else {
            verifyResult.value = VerifyResult(false)
        }
    }

    fun withdraw(type: String, id: String, channel: String, extra: String) {
        val answer = runCatching { backend.withdraw(type, id, channel, extra) }
        ToastUtils.showShort(answer.getOrElse { it.message })
        // Posted like a network answer, after the fragment has cleared its list snapshot.
        if (answer.isSuccess) sharedViewModel.redPaperResult.postValue(backend.redPaper())
    }

    fun submitValidate(validate: String, captchaId: String) {
        verifyResult.value = VerifyResult(backend.checkCaptcha(validate, captchaId))
    }

    fun requestAlipayLogin() {
        if (backend.bind(AlipayAuth.authCode())) sharedViewModel.alipayBound.value = true
    }
}
