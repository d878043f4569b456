/*
 * Thin helpers over Android: debug logging, a Boolean store in the "sp" preferences file that
 * reads false for a missing key, and short or long toasts shown from the application context.
 */
package unnamed

import android.util.Log
import android.widget.Toast
import com.jingling.common.app.AppConfig

object LogUtils {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}

object SpUtil {
    private val sp get() = AppConfig.instance.getSharedPreferences("sp", 0)

    fun getBoolean(key: String) = sp.getBoolean(key, false)

    fun putBoolean(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()
}

object ToastUtils {
    fun showShort(msg: String?) = Toast.makeText(AppConfig.instance, msg, Toast.LENGTH_SHORT).show()

    fun showLong(msg: String?) = Toast.makeText(AppConfig.instance, msg, Toast.LENGTH_LONG).show()
}
