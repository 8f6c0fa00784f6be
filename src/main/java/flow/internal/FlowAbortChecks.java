/*
 * Rethrows the abort unless the given collector raised it; owners are compared by reference, not
 * with equals.
 */
package flow.internal;

import kotlinx.coroutines.flow.FlowCollector;

public abstract class FlowAbortChecks {
    public static final void checkOwnership(AbortFlowException abortFlowException, FlowCollector owner) {
        if (abortFlowException.owner != owner) {
            throw abortFlowException;
        }
    }
}
