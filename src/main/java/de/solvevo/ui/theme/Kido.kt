package de.solvevo.ui.theme

import androidx.compose.runtime.Composable

object Kido {
    /**
     * Theme colors that follow the current appearance, read from [LocalKidoPalette].
     */
    val palette: KidoPalette
        /**
         * Static local, so swapping palettes recomposes the provider's whole subtree.
         */
        @Composable get() = LocalKidoPalette.current
}
