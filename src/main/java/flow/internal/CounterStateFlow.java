/*
 * Integer state flow built on a shared flow that replays one value and drops the oldest value when
 * full. The constructor emits initialValue, so a value exists from the start.
 */
package flow.internal;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.SharedFlowImpl;
import kotlinx.coroutines.flow.StateFlow;

final class CounterStateFlow extends SharedFlowImpl implements StateFlow {
    public CounterStateFlow(int initialValue) {
        super(1, Integer.MAX_VALUE, BufferOverflow.DROP_OLDEST);
        tryEmit(initialValue);
    }

    @Override
    public Integer getValue() {
        Integer value;
        synchronized (this) {
            value = ((Number) getLastReplayedLocked()).intValue();
        }
        return value;
    }

    public final boolean tryAdd(int delta) {
        boolean emitted;
        // The lock keeps the read and the emit together. For example, from value 3, tryAdd(2)
        // emits 5, and MAX_VALUE plus 1 wraps to MIN_VALUE.
        synchronized (this) {
            emitted = tryEmit(((Number) getLastReplayedLocked()).intValue() + delta);
        }
        return emitted;
    }
}
