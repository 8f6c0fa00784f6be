package flow.internal;

import F2.g_2;
import F2.h_2;
import a3.a_2;
import b3.e_2;

public interface FusibleFlow extends e_2 {
    e_2 fuse(g_2 context, int capacity, a_2 onBufferOverflow);

    public static abstract class FusibleFlowDefaults {
        public static e_2 fuseDefault(FusibleFlow fusibleFlow, g_2 context, int capacity, a_2 onBufferOverflow,
                int defaultsMask, Object superCallMarker) {
            // A non-null marker means a super call with defaults, which this path rejects.
            if (superCallMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
            }
            // Each set bit replaces one argument: 1 is the context, 2 the capacity, 4 the overflow
            // policy. For example, mask 6 keeps the given context and defaults the other two.
            if ((defaultsMask & 1) != 0) {
                context = h_2.a;
            }
            if ((defaultsMask & 2) != 0) {
                capacity = -3;
            }
            if ((defaultsMask & 4) != 0) {
                onBufferOverflow = a_2.SUSPEND;
            }
            return fusibleFlow.fuse(context, capacity, onBufferOverflow);
        }
    }
}
