package flow.internal;

import A2.w_2;
import F2.d_2;
import b3.f_2;

public final class DiscardingCollector implements f_2 {
    public static final DiscardingCollector INSTANCE = new DiscardingCollector();

    private DiscardingCollector() {
    }

    @Override // b3.f_2
    public Object emit(Object value, d_2 continuation) {
        return w_2.a;
    }
}
