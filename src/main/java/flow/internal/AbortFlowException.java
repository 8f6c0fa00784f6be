package flow.internal;

import b3.f_2;

import java.util.concurrent.CancellationException;

public final class AbortFlowException extends CancellationException {
    public final transient f_2 owner;

    public AbortFlowException(f_2 owner) {
        super("Flow was aborted, no more elements needed");
        this.owner = owner;
    }

    @Override // java.lang.Throwable
    public Throwable fillInStackTrace() {
        // The stack trace is left empty because this exception only steers control flow, so
        // recording frames would be wasted work.
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
