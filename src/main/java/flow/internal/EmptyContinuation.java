package flow.internal;

import F2.d_2;
import F2.g_2;
import F2.h_2;

final class EmptyContinuation implements d_2 {
    private static final g_2 EMPTY_CONTEXT;
    public static final EmptyContinuation INSTANCE = new EmptyContinuation();

    static {
        h_2 context = h_2.a;
        EMPTY_CONTEXT = context;
    }

    private EmptyContinuation() {
    }

    @Override // F2.d_2
    public g_2 getContext() {
        return EMPTY_CONTEXT;
    }

    /**
     * Ignores every result, so resuming this continuation never has any effect.
     */
    @Override // F2.d_2
    public void resumeWith(Object result) {
    }
}
