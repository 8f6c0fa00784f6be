package flow.internal;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.internal.ScopeCoroutine;

final class ExceptionCatcher extends ScopeCoroutine {
    public ExceptionCatcher(CoroutineContext context, Continuation continuation) {
        super(context, continuation);
    }

    @Override // kotlinx.coroutines.internal.ScopeCoroutine
    public boolean childCancelled(Throwable cause) {
        // A HandledException is reported as handled without going to cancelCoroutine. Every other cause is
        // passed on.
        return cause instanceof HandledException || cancelCoroutine(cause);
    }
}
