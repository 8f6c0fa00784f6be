/*
 * Singleton continuation whose context is the empty coroutine context and whose resumeWith does
 * nothing, so any result or exception it is resumed with is discarded without a trace.
 */
package flow.internal;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

final class EmptyContinuation implements Continuation {
    private static final CoroutineContext EMPTY_CONTEXT = EmptyCoroutineContext.INSTANCE;
    public static final EmptyContinuation INSTANCE = new EmptyContinuation();

    private EmptyContinuation() {
    }

    @Override // kotlin.coroutines.Continuation
    public CoroutineContext getContext() {
        return EMPTY_CONTEXT;
    }

    @Override // kotlin.coroutines.Continuation
    public void resumeWith(Object result) {
    }
}
