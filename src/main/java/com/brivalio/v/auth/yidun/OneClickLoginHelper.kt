/*
 * Runs the one-click phone check through QuickLogin: a number prefetch first and, when asked,
 * onePass, whose token pair is published on the shared yiDunAuthModel event for whoever verifies
 * it.
 */
package com.brivalio.v.auth.yidun

import android.app.Activity
import com.jingling.common.app.YiDunAuthModel
import com.jingling.common.app.sharedViewModel
import unnamed.QuickLogin

object OneClickLoginHelper {
    fun getInstance() = this

    fun startAuthWithRefresh(activity: Activity, startAuth: Boolean) {
        QuickLogin.prefetchMobileNumber(activity)
        if (startAuth) startAuth(activity)
    }

    fun startAuth(activity: Activity) {
        QuickLogin.onePass(activity) { token, accessToken ->
            sharedViewModel.yiDunAuthModel.value = YiDunAuthModel(token, accessToken)
        }
    }
}
