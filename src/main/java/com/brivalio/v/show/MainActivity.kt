/*
 * Hosts GoldCoinFragment in the window's content area and, on every start, sets the backend's
 * current red-paper result on the shared redPaperResult event.
 */
package com.brivalio.v.show

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.brivalio.v.show.ui.fragment.GoldCoinFragment
import com.jingling.common.app.AppConfig
import com.jingling.common.app.sharedViewModel

class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity gets the fragment back from saved state, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, GoldCoinFragment()).commit()
        }
    }

    // The fragment observes once its view is made, so the data is posted after start.
    override fun onStart() {
        super.onStart()
        sharedViewModel.redPaperResult.value = AppConfig.instance.backend.redPaper()
    }
}
