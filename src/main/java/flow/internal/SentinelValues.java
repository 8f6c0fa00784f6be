/*
 * Three shared Symbol markers, each a single instance, so code can recognize them by identity.
 */
package flow.internal;

import kotlinx.coroutines.internal.Symbol;

public abstract class SentinelValues {
    public static final Symbol NULL_TOKEN = new Symbol("NULL");
    public static final Symbol UNINITIALIZED_TOKEN = new Symbol("UNINITIALIZED");
    public static final Symbol DONE_TOKEN = new Symbol("DONE");
}
