// Stand-in for JetpackMvvm's view extension (not served).
package me.hgj.jetpackmvvm.ext.view

import android.view.View

fun View.gone() {
    visibility = View.GONE
}
