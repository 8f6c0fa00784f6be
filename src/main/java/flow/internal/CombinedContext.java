package flow.internal;

import F2.g_2;
import O2.p_2;

/**
 * Carries a cause next to a context. Every context operation goes straight to the delegate, so the
 * cause never changes lookups, folds or merges.
 */
public final class CombinedContext implements g_2 {
    public final Throwable cause;
    private final g_2 delegate;

    public CombinedContext(Throwable cause, g_2 delegate) {
        this.cause = cause;
        this.delegate = delegate;
    }

    @Override // F2.g_2
    public Object fold(Object initial, p_2 operation) {
        return this.delegate.fold(initial, operation);
    }

    @Override // F2.g_2
    public g_2.b_2 get(g_2.c_2 key) {
        return this.delegate.get(key);
    }

    @Override // F2.g_2
    public g_2 minusKey(g_2.c_2 key) {
        return this.delegate.minusKey(key);
    }

    @Override // F2.g_2
    public g_2 plus(g_2 context) {
        return this.delegate.plus(context);
    }
}
