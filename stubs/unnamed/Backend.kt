// Stand-in for the app's server, kept in process: it holds the 元宝 balance, the rate (元宝 a 元), the payout
// options, the payouts left today (payNum2) and the recorded orders, and computes each answer from them.
package unnamed

import com.jingling.common.model.videoshow.RedPaperModel.Result
import com.jingling.common.model.videoshow.RedPaperModel.Result.LList.UserYb
import com.netease.nis.captcha.Captcha
import kotlin.math.roundToInt

class Backend {
    var balance = 30000
    var rate = 10000
    var payNum2 = 3
    var verifyCaptcha = false
    val options = mutableListOf(
        UserYb(1, 0.3, "captcha-1", "MODE_CAPTCHA", 0, false),
        UserYb(2, 0.1, "captcha-2", "MODE_CAPTCHA", 0, false),
        UserYb(3, 1.0, "captcha-3", "MODE_INTELLIGENT_NO_SENSE", 1, false),
        UserYb(4, 2.0, "captcha-4", "MODE_CAPTCHA", 1, true),
        UserYb(5, 50.0, "captcha-5", "MODE_CAPTCHA", 0, true)
    )
    private val orders = HashSet<String>()

    fun redPaper() = Result(
        verifyCaptcha, balance, balance.toDouble() / rate,
        "data:text/html;charset=utf-8,<h3>提现规则</h3><p>每日可提现${payNum2}次</p>", payNum2,
        "<b>大额提现</b>需先完成安全验证", Result.LList(options.map { it.copy() })
    )

    fun checkCaptcha(validate: String, captchaId: String) = Captcha.tokens.remove(validate) == captchaId

    fun checkPhone(token: String, accessToken: String) = QuickLogin.issued.remove(token) == accessToken

    fun bind(token: String) = token.isNotEmpty()

    fun withdraw(type: String, id: String, channel: String, extra: String): String {
        val option = options.find { it.id.toString() == id } ?: error("无此提现档位")
        val cost = (option.money * rate).roundToInt()
        check(cost <= balance) { "元宝不足" }
        check(payNum2 > 0) { "今日付款次数超过限制，请明日再来！" }
        balance -= cost
        payNum2--
        return "提现成功，${option.money}元已转入" + if (channel == "1") "微信" else "支付宝"
    }

    fun pay(orderNo: String, payType: String, amount: String): String {
        check(orders.add(orderNo)) { "订单${orderNo}已提交" }
        return "支付成功：$amount 元"
    }
}
