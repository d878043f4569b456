// Stand-in for the NetEase YiDun captcha SDK (not served): validate() passes at once and hands the listener
// a one-use token for its captchaId, which the backend stand-in checks; without a captchaId there is no token.
package com.netease.nis.captcha

import android.content.Context
import java.util.UUID

interface CaptchaListener {
    fun onValidate(result: String, validate: String, msg: String)
    fun onError(code: Int, msg: String)
    fun onClose(closeType: Captcha.CloseType)
    fun onReady()
}

class CaptchaConfiguration(val captchaId: String, val listener: CaptchaListener?) {
    enum class ModeType { MODE_CAPTCHA, MODE_INTELLIGENT_NO_SENSE }

    class Builder {
        private var captchaId = ""
        private var listener: CaptchaListener? = null
        fun captchaId(id: String) = apply { captchaId = id }
        /**
         * size, mode, timeout and debug ignore their argument in this stub, while the SDK's
         * builder keeps them for the captcha it shows.
         */
        fun size(size: String) = this
        fun mode(mode: ModeType) = this
        fun listener(listener: CaptchaListener?) = apply { this.listener = listener }
        fun timeout(millis: Long) = this
        fun debug(debug: Boolean) = this
        fun build(context: Context) = CaptchaConfiguration(captchaId, listener)
    }
}

class Captcha {
    enum class CloseType { USER_CLOSE, VERIFY_SUCCESS_CLOSE, TIP_CLOSE }

    private var config: CaptchaConfiguration? = null

    fun init(config: CaptchaConfiguration) = apply { this.config = config }

    fun validate() {
        val id = config?.captchaId ?: return
        val listener = config?.listener ?: return
        listener.onReady()
        val token = if (id.isEmpty()) "" else UUID.randomUUID().toString().also { tokens[it] = id }
        listener.onValidate("${token.isNotEmpty()}", token, if (token.isEmpty()) "no captchaId" else "")
        listener.onClose(if (token.isEmpty()) CloseType.TIP_CLOSE else CloseType.VERIFY_SUCCESS_CLOSE)
    }

    companion object {
        /** Issued tokens and their captchaId, for the server's check. */
        val tokens = HashMap<String, String>()
        private val instance = Captcha()
        fun getInstance() = instance
    }
}
