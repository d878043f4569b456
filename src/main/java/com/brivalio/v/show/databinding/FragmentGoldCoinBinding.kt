/*
 * Finds the gold-coin screen's views once from the inflated root and wires them to two inputs: a
 * click handler that gets the channel taps and withdraw presses, and a RedPaperViewModel whose
 * LiveData drives the texts, rule page, channel highlight and button. BaseDbFragment builds it by
 * reflection through its single View constructor.
 */
package com.brivalio.v.show.databinding

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.brivalio.v.show.R
import com.brivalio.v.show.ui.fragment.GoldCoinFragment
import com.brivalio.v.show.viewmodel.RedPaperViewModel

/** Written by hand as the data-binding compiler would make it for fragment_gold_coin. */
class FragmentGoldCoinBinding(val root: View) {
    val rvRedPaper: RecyclerView = root.findViewById(R.id.rv_red_paper)
    private val tvYbNum: TextView = root.findViewById(R.id.tv_yb_num)
    private val tvYbYuan: TextView = root.findViewById(R.id.tv_yb_yuan)
    private val wvRule: WebView = root.findViewById(R.id.wv_rule)
    private val tvWechat: View = root.findViewById(R.id.tv_wechat)
    private val tvAlipay: View = root.findViewById(R.id.tv_alipay)
    private val btnWithdraw: View = root.findViewById(R.id.btn_withdraw)

    var click: GoldCoinFragment.WithdrawClickHandler? = null
        set(value) {
            field = value
            tvWechat.setOnClickListener { value?.enableWithdrawFlag() }
            tvAlipay.setOnClickListener { value?.disableWithdrawFlag() }
            btnWithdraw.setOnClickListener { value?.onWithdrawClick() }
        }

    var vm: RedPaperViewModel? = null
        set(value) {
            // A null model returns before anything is stored or observed; the observers use the
            // lifecycle owner the fragment sets on its root, and the !! throws when there is none.
            field = value ?: return
            val owner = ViewTreeLifecycleOwner.get(root)!!
            value.userYbNum.observe(owner) { tvYbNum.text = "$it" }
            value.ybToYuanText.observe(owner) { tvYbYuan.text = it }
            value.guiZeUrl.observe(owner) { wvRule.loadUrl(it) }
            // One Boolean keeps the channels exclusive: true highlights WeChat, false Alipay.
            value.wechatSelected.observe(owner) {
                tvWechat.isSelected = it
                tvAlipay.isSelected = !it
            }
            value.withdrawEnabled.observe(owner) { btnWithdraw.isEnabled = it }
        }
}
