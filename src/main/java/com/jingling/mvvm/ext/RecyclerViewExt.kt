/*
 * Sets a RecyclerView's layout manager, adapter and nested-scrolling flag in one call and returns
 * the view for chaining.
 */
package com.jingling.mvvm.ext

import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.setupRecyclerView(
    layoutManager: RecyclerView.LayoutManager,
    bindAdapter: RecyclerView.Adapter<*>,
    isScroll: Boolean = true
): RecyclerView {
    this.layoutManager = layoutManager
    adapter = bindAdapter
    isNestedScrollingEnabled = isScroll
    return this
}
