package de.pellato.looper

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.absoluteValue

/**
 * Long-press-then-drag handler for one loop chip.
 *
 * The horizontal distance moved is summed in [travelled]; once it passes [slop], moves are
 * passed to [drag]. A release within [slop] opens the chip's menu instead. While [locked], drags
 * do nothing and a release calls [notifyLocked]. The callbacks are read through [State] so the
 * latest ones are used without restarting the gesture.
 */
internal class LoopChipDragHandler(
    private val locked: Boolean,
    private val slop: Float,
    private val travelled: MutableFloatState,
    private val menu: MutableState<Boolean>,
    private val startDrag: State<() -> Unit>,
    private val drag: State<(Float, Float) -> Unit>,
    private val stopDrag: State<(Boolean) -> Unit>,
    private val notifyLocked: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only a long press starts this gesture, so a plain tap on the chip never reaches these
        // callbacks.
        detectDragGesturesAfterLongPress(
            onDragStart = {
                travelled.floatValue = 0f
                if (!locked) startDrag.value()
            },
            onDragEnd = {
                if (locked) {
                    // A locked chip never starts, moves or stops a drag; its release only
                    // notifies.
                    notifyLocked.value()
                } else if (travelled.floatValue > slop) {
                    stopDrag.value(true)
                } else {
                    // Travel within slop counts as a press without a drag: the drag ends
                    // uncommitted, then the menu opens.
                    stopDrag.value(false)
                    menu.value = true
                }
            },
            // A cancelled drag ends the same way as a release.
            onDragCancel = {
                if (!locked) stopDrag.value(travelled.floatValue > slop)
            },
        ) { change, dragAmount ->
            change.consume()

            if (!locked) {
                // Absolute x is summed, so back-and-forth still counts toward slop; e.g. +6 then
                // -6 gives 12.
                travelled.floatValue += dragAmount.x.absoluteValue
                if (travelled.floatValue > slop) {
                    // Deltas before slop is passed never reach drag; the one that crosses it is
                    // passed whole.
                    drag.value(dragAmount.x, change.position.x)
                }
            }
        }
    }
}
