/*
 * Shapes the red-paper answer: balance, 元 rate, rule page, payouts left, explanation text and the
 * payout options.
 */
package com.jingling.common.model.videoshow

class RedPaperModel {
    class Result(
        val isVerifyCaptcha: Boolean,
        val userYbNum: Int,
        val ybToYuan: Double,
        val ybGuiZeUrl: String,
        val payNum2: Int,
        val yzsm: String,
        val lList: LList
    ) {
        class LList(val userYbList: List<UserYb>) {
            // select sits in the body, so that the list's string form tells content only.
            data class UserYb(
                val id: Int,
                val money: Double,
                val captchaId: String,
                val verifyMode: String,
                val isVerifyPhone: Int,
                val isBig: Boolean
            ) {
                /**
                 * copy() starts each option unselected and equals ignores the flag, since both use
                 * constructor fields only.
                 */
                var select = false
            }
        }
    }
}
