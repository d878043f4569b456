// Stand-ins for the sign-in services: the WeChat SDK and its OAuth token call, Alipay's auth, and the carrier's
// one-click phone check.
package unnamed

import android.app.Activity
import android.content.Context
import com.jingling.common.app.AppConfig
import com.jingling.common.app.sharedViewModel
import java.util.UUID

// The WeChat app hands its auth code back to the app, which posts it.
object WechatBindHelper {
    fun getInstance() = this

    fun bindWechat(activity: Activity?) {
        sharedViewModel.wechatAuthCode.value = "code-" + UUID.randomUUID()
    }
}

object WechatApi {
    /**
     * appId and secret are ignored in this stub, unlike WeChat's OAuth token endpoint, which
     * checks them against the registered app.
     */
    fun accessToken(appId: String, secret: String, code: String, grantType: String) =
        if (grantType == "authorization_code" && code.isNotEmpty()) "token-$code" else null
}

object WechatLoginHelper {
    fun getInstance() = this

    fun loginWithCode(token: String, activity: Activity?) {
        if (AppConfig.instance.backend.bind(token)) sharedViewModel.wechatBound.value = true
    }
}

object AlipayAuth {
    fun authCode() = "alipay-" + UUID.randomUUID()
}

object QuickLogin {
    val issued = HashMap<String, String>()

    fun prefetchMobileNumber(context: Context) = LogUtils.d("QuickLogin", "prefetch")

    fun onePass(context: Context, callback: (String, String) -> Unit) {
        val token = UUID.randomUUID().toString()
        val accessToken = UUID.randomUUID().toString()
        issued[token] = accessToken
        callback(token, accessToken)
    }
}
