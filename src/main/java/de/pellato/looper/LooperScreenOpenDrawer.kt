/*
 * Suspending action that opens the given drawer state, ignoring the coroutine scope it receives.
 */
package de.pellato.looper

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class LooperScreenOpenDrawer(private val drawerState: DrawerState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.open()
    }
}
