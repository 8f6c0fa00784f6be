package flow.internal;

import d3.F_2;

/**
 * Three separate marker instances, each created once when the class loads.
 */
public abstract class SentinelValues {
    public static final F_2 NULL_TOKEN = new F_2("NULL");
    public static final F_2 UNINITIALIZED_TOKEN = new F_2("UNINITIALIZED");
    public static final F_2 DONE_TOKEN = new F_2("DONE");
}
