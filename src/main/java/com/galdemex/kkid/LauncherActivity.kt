/*
 * Entry activity that sets no content of its own and passes itself to KaleAppManager.init when
 * created.
 */
package com.galdemex.kkid

import android.app.Activity
import android.os.Bundle

/** The app's start: the kids' account flow runs first and then opens the game. */
class LauncherActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        KaleAppManager.getInstance().init(this)
    }
}
