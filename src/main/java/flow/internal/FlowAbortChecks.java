package flow.internal;

import b3.f_2;

public abstract class FlowAbortChecks {
    public static final void checkOwnership(AbortFlowException abortFlowException, f_2 owner) {
        // Compared by identity. An abort raised for a different owner is rethrown unchanged.
        if (abortFlowException.owner != owner) {
            throw abortFlowException;
        }
    }
}
