package com.bravatec.babyfeeding

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.bravatec.babyfeeding.di.createAppRuntime
import com.bravatec.babyfeeding.ui.BabyFeedingApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The runtime is rebuilt on every onCreate, so each configuration change gets a fresh one.
        val runtime = createAppRuntime(this)
        setContent { BabyFeedingApp(runtime) }
    }
}
