/*
 * Flow that can merge a new context, buffer capacity and overflow policy into itself through fuse.
 * FusibleFlowDefaults provides the default-argument form, in which each set bit of defaultsMask
 * replaces one argument with its default.
 */
package flow.internal;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;

public interface FusibleFlow extends Flow {
    Flow fuse(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow);

    public static abstract class FusibleFlowDefaults {
        public static Flow fuseDefault(FusibleFlow fusibleFlow, CoroutineContext context, int capacity, BufferOverflow onBufferOverflow,
                int defaultsMask, Object superCallMarker) {
            // A non-null marker means a super call, and this form rejects it.
            if (superCallMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
            }
            // Bit 1 selects the empty context, bit 2 capacity -3 and bit 4 SUSPEND. For example,
            // mask 6 keeps context and sets the other two to their defaults.
            if ((defaultsMask & 1) != 0) {
                context = EmptyCoroutineContext.INSTANCE;
            }
            if ((defaultsMask & 2) != 0) {
                capacity = -3;
            }
            if ((defaultsMask & 4) != 0) {
                onBufferOverflow = BufferOverflow.SUSPEND;
            }
            return fusibleFlow.fuse(context, capacity, onBufferOverflow);
        }
    }
}
