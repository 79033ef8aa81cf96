package de.pellato.looper.ui

import androidx.compose.animation.core.animate
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp

/** How far the list must be pulled before a release reveals what's hiding there. */
private val RevealAt = 72.dp
private const val Resistance = 0.5f     // the strip grows slower than the finger moves
private const val Overpull = 1.4f       // and stops at this multiple of the threshold

/**
 * Pulling [content] down past its top opens a strip above it showing [hint]
 * instead of scrolling. Releasing once the strip is at least [RevealAt] tall
 * calls [onReveal]; the strip then springs back to zero either way.
 *
 * The pull only starts with scroll that [content] left unconsumed, and only
 * for user input while [enabled] is true. Scrolling back up shrinks the strip
 * before [content] scrolls.
 */
@Composable
fun PullToReveal(
    enabled: Boolean,
    onReveal: () -> Unit,
    hint: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val threshold = with(LocalDensity.current) { RevealAt.toPx() }
    var pull by remember { mutableFloatStateOf(0f) }
    val latestEnabled by rememberUpdatedState(enabled)
    val latestReveal by rememberUpdatedState(onReveal)

    // Keyed on threshold only. The rememberUpdatedState values let enabled and onReveal change
    // without rebuilding the connection mid-gesture.
    val connection = remember(threshold) {
        object : NestedScrollConnection {
            // Scrolling back up while a pull is showing gives the pull back
            // before the content itself scrolls.
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // This is not gated on enabled or source, so a strip opened before disabling can
                // still be scrolled away.
                if (pull <= 0f || available.y >= 0f) return Offset.Zero
                // With 30px of pull and a 50px upward scroll, 30px closes the strip and 20px
                // reaches the content.
                val consumed = minOf(-available.y, pull)
                pull -= consumed
                return Offset(0f, -consumed)
            }

            // Whatever downward scroll the content did not spend becomes pull.
            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                if (!latestEnabled || source != NestedScrollSource.UserInput || available.y <= 0f) {
                    return Offset.Zero
                }
                // With a 2x density the threshold is 144px: a 100px drag adds 50px of pull, capped
                // at 201.6px.
                pull = (pull + available.y * Resistance)
                    .coerceAtMost(threshold * Overpull)
                // The whole downward scroll is consumed, not just the half that grows the strip,
                // so scroll past the cap is swallowed too.
                return Offset(0f, available.y)
            }

            // Letting go past the threshold reveals; anything less springs back.
            override suspend fun onPreFling(available: Velocity): Velocity {
                if (pull <= 0f) return Velocity.Zero
                // onReveal runs before the spring back starts.
                if (pull >= threshold) latestReveal()
                // animate suspends until the spring finishes, and returning all of the velocity
                // stops the content from flinging while the strip closes.
                animate(pull, 0f) { value, _ -> pull = value }
                return available
            }
        }
    }

    Column(modifier = modifier.nestedScroll(connection)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(with(LocalDensity.current) { pull.toDp() })
                .clipToBounds()
                .alpha((pull / threshold).coerceIn(0f, 1f)),
            contentAlignment = Alignment.Center,
        ) { hint() }
        // Weight gives the content whatever height the hint strip leaves.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            content()
        }
    }
}
