package flow.internal;

import F2.d_2;
import F2.g_2;
import d3.B_2;

final class ExceptionCatcher extends B_2 {
    public ExceptionCatcher(g_2 context, d_2 continuation) {
        super(context, continuation);
    }

    @Override // d3.B_2
    public boolean Q(Throwable cause) {
        // A HandledException is reported as handled without going to I. Every other cause is
        // passed on.
        return cause instanceof HandledException ? true : I(cause);
    }
}
