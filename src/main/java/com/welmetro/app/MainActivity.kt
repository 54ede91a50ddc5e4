/*
 * Entry activity that, after the base onCreate, sets its Compose content to UsnApp.
 */
package com.welmetro.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { UsnApp() }
    }
}
