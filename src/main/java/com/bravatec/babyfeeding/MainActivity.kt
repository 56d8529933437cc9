/*
 * Builds the app runtime once per activity creation and hands it to the Compose root. It also
 * keeps the same instance in a field so that teardown can close it.
 */
package com.bravatec.babyfeeding

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.bravatec.babyfeeding.di.createAppRuntime
import com.bravatec.babyfeeding.ui.AppRuntime
import com.bravatec.babyfeeding.ui.BabyFeedingApp

class MainActivity : ComponentActivity() {
    private var runtime: AppRuntime? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val runtime = createAppRuntime(this)
        // This is stored so that onDestroy closes the exact runtime that the composition received.
        this.runtime = runtime
        setContent { BabyFeedingApp(runtime) }
    }

    // Each runtime is closed with the activity that built it.
    override fun onDestroy() {
        runtime?.close()
        super.onDestroy()
    }
}
