package de.solvevo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import de.solvevo.data.remote.LocalStore

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Daten-Speicher initialisieren, bevor die Oberfläche gesetzt wird
        LocalStore.init(this)
        // Edge-to-edge is switched on before setContent, so App() draws behind the system bars
        // from its first frame.
        enableEdgeToEdge()
        setContent {
            App()
        }
    }
}
