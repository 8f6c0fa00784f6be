/*
 * FlowCollector that sends each emitted value into a SendChannel, so a flow can be collected
 * straight into a channel. send can suspend, and in that case emit returns the suspension marker
 * so that the caller suspends as well.
 */
package flow.internal;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.channels.SendChannel;
import kotlinx.coroutines.flow.FlowCollector;

public final class FlowCollectorAdapter implements FlowCollector {
    private final SendChannel delegate;

    public FlowCollectorAdapter(SendChannel delegate) {
        this.delegate = delegate;
    }

    @Override // kotlinx.coroutines.flow.FlowCollector
    public Object emit(Object value, Continuation continuation) {
        // Any exception that send throws, for example because the channel is closed, passes out of
        // emit unchanged.
        Object result = this.delegate.send(value, continuation);
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // The delegate's suspension marker passes through unchanged. Any other result is replaced
        // by Unit.INSTANCE.
        if (result == suspended) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
