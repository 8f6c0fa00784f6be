package flow.internal;

import A2.w_2;
import F2.d_2;
import G2.b_2;
import a3.v_2;
import b3.f_2;

public final class FlowCollectorAdapter implements f_2 {
    private final v_2 delegate;

    public FlowCollectorAdapter(v_2 delegate) {
        this.delegate = delegate;
    }

    @Override // b3.f_2
    public Object emit(Object value, d_2 continuation) {
        Object result = this.delegate.i(value, continuation);
        Object suspended = b_2.c();
        // The delegate's suspension marker passes through unchanged. Any other result is replaced
        // by w_2.a.
        if (result == suspended) {
            return result;
        }
        return w_2.a;
    }
}
