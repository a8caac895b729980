package com.renlenia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import com.renlenia.app.design.RenleniaBrand
import com.renlenia.app.server.AppUpdateHost
import com.renlenia.app.server.AppUpdateState
import com.renlenia.app.server.BrowserLoginSignals
import com.renlenia.app.server.LocalAppUpdates
import com.renlenia.app.server.PasswordRecoverySignals

class MainActivity : ComponentActivity() {
    /**
     * Scoped to the activity through viewModels, so the update state outlives configuration
     * changes and one instance reaches the whole composition.
     */
    private val updates: AppUpdateState by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs only on a fresh start. After recreation the activity still holds its launch
        // intent, and passing it again would deliver the same link a second time.
        if (savedInstanceState == null) returned(intent)
        setContent {
            MaterialTheme(
                lightColorScheme(
                    primary = RenleniaBrand.Orange,
                    background = RenleniaBrand.Paper,
                    onBackground = RenleniaBrand.Graphite,
                    onSurface = RenleniaBrand.Graphite,
                ),
            ) {
                Surface {
                    CompositionLocalProvider(LocalAppUpdates provides updates) {
                        RenleniaApp()
                        // It sits after RenleniaApp inside the same Surface, so it draws over the
                        // app content.
                        AppUpdateHost(updates)
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        returned(intent)
    }

    /**
     * Both signal holders get every returned data string. It is null when the intent or its data
     * is missing.
     */
    private fun returned(intent: Intent?) {
        PasswordRecoverySignals.returned(intent?.dataString)
        BrowserLoginSignals.returned(intent?.dataString)
    }
}
