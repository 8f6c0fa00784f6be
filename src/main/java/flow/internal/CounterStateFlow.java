package flow.internal;

import b3.A_2;
import b3.I_2;

final class CounterStateFlow extends A_2 implements I_2 {
    public CounterStateFlow(int initialValue) {
        super(1, Integer.MAX_VALUE, a3.a_2.DROP_OLDEST);
        f(initialValue);
    }

    @Override
    public Integer getValue() {
        Integer value;
        synchronized (this) {
            value = ((Number) L()).intValue();
        }
        return value;
    }

    public final boolean tryAdd(int delta) {
        boolean emitted;
        synchronized (this) {
            // Reading and writing under one lock stops two tryAdd calls from both reading the same
            // value. The sum wraps on overflow: MAX_VALUE plus 1 gives MIN_VALUE.
            emitted = f(((Number) L()).intValue() + delta);
        }
        return emitted;
    }
}
