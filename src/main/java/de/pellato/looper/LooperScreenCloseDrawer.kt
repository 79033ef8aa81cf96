/*
 * Suspending action that closes the given drawer state; it never uses the coroutine scope passed
 * in.
 */
package de.pellato.looper

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class LooperScreenCloseDrawer(private val drawerState: DrawerState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}
