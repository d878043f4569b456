/*
 * The Application owns one backend and one shared view model for the whole process and publishes
 * itself as instance in onCreate. The top-level sharedViewModel reads through it, so using either
 * before that throws for an uninitialised lateinit. SharedViewModel pairs EventLiveData for
 * one-off signals with plain MutableLiveData for the two bind states, whose last value a new
 * observer still receives.
 */
package com.jingling.common.app

import android.app.Application
import android.content.pm.ApplicationInfo
import androidx.lifecycle.MutableLiveData
import com.jingling.common.model.videoshow.RedPaperModel
import me.hgj.jetpackmvvm.callback.livedata.EventLiveData
import unnamed.Backend

class AppConfig : Application() {
    val isDebug get() = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    val backend = Backend()
    val sharedViewModel = SharedViewModel()

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: AppConfig
    }
}

class SharedViewModel {
    val redPaperResult = EventLiveData<RedPaperModel.Result>()
    val wechatAuthCode = EventLiveData<String>()
    val payResult = EventLiveData<PayResult>()
    val yiDunAuthModel = EventLiveData<YiDunAuthModel>()
    val withdrawFlag = EventLiveData<Boolean>()
    val wechatBound = MutableLiveData<Boolean>()
    val alipayBound = MutableLiveData<Boolean>()
}

val sharedViewModel get() = AppConfig.instance.sharedViewModel

class PayResult(val orderNo: String, val payType: String, val amount: String)

class YiDunAuthModel(val token: String, val accessToken: String)
