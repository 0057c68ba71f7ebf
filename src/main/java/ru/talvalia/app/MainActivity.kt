package ru.talvalia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.res.stringResource
import ru.talvalia.app.ui.T
import ru.talvalia.app.ui.TalvaliaTheme

/** Точка входа UI. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TalvaliaTheme {
                T(stringResource(R.string.app_name))
            }
        }
    }
}
