/*
 * Binds each payout option to an item_gold_coin cell: its amount with 元 as the text, so 0.3 shows
 * as "0.3元", and its select flag as the cell's selected state.
 */
package com.brivalio.v.show.adapter

import com.brivalio.v.show.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jingling.common.model.videoshow.RedPaperModel

class GoldCoinAdapter :
    BaseQuickAdapter<RedPaperModel.Result.LList.UserYb, BaseViewHolder>(R.layout.item_gold_coin) {

    override fun convert(holder: BaseViewHolder, item: RedPaperModel.Result.LList.UserYb) {
        holder.setText(R.id.tv_money, "${item.money}元")
        holder.itemView.isSelected = item.select
    }
}
