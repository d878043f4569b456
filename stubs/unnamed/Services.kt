// Stand-ins for the ad SDK (a banner is a plain placeholder view) and the analytics SDK (an event is logged).
package unnamed

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import android.widget.TextView

class AdConfig(val position: String)

object AdSwitchConfig {
    val instance get() = this
    var isDialog_bottom_ad_switch = false
}

object AdManager {
    val instance get() = this

    fun showBannerAd(activity: Activity, container: FrameLayout, config: AdConfig) {
        container.addView(TextView(activity).apply {
            text = "广告 · ${config.position}"
            setBackgroundColor(Color.LTGRAY)
        })
    }
}

object Analytics {
    fun getInstance() = this

    fun trackEvent(context: Context, event: String) = LogUtils.d("Analytics", event)
}
