package flow.internal;

import java.util.concurrent.CancellationException;

/**
 * A cancellation that ExceptionCatcher reports as handled, so it never cancels the enclosing scope.
 */
public final class HandledException extends CancellationException {
    public HandledException() {
        super("Child of the scoped flow was cancelled");
    }
}
