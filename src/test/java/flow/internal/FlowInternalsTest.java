package flow.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ChannelIterator;
import kotlinx.coroutines.channels.ChannelKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.FlowKt;
import org.junit.Test;

/** The flow internals kept as source, run against the real kotlinx-coroutines. */
public class FlowInternalsTest {
    private static final EmptyContinuation NO_RESUME = EmptyContinuation.INSTANCE;

    @Test
    public void counterStateFlowAddsUnderOneLockAndWraps() throws Exception {
        CounterStateFlow counter = new CounterStateFlow(5);
        assertTrue(counter.tryAdd(3));
        assertEquals(8, (int) counter.getValue());
        assertEquals(List.of(8), counter.getReplayCache());

        CounterStateFlow shared = new CounterStateFlow(0);
        List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            threads.add(new Thread(() -> { for (int i = 0; i < 20_000; i++) shared.tryAdd(1); }));
        }
        for (Thread t : threads) t.start();
        for (Thread t : threads) t.join();
        assertEquals(80_000, (int) shared.getValue());

        CounterStateFlow top = new CounterStateFlow(Integer.MAX_VALUE);
        top.tryAdd(1);
        assertEquals(Integer.MIN_VALUE, (int) top.getValue());
    }

    @Test
    public void exceptionCatcherTreatsHandledExceptionAsHandledAndCancelsOnOthers() {
        ExceptionCatcher catcher = new ExceptionCatcher(EmptyCoroutineContext.INSTANCE, NO_RESUME);
        CompletableJob child = JobKt.Job(catcher);
        child.completeExceptionally(new HandledException());
        assertFalse(catcher.isCancelled());
        assertTrue(catcher.isActive());

        JobKt.Job(catcher).completeExceptionally(new IllegalStateException("child failed"));
        assertTrue(catcher.isCancelled());
    }

    @Test
    public void collectorsSendIntoTheChannelPassSuspensionThroughOrDiscard() {
        Channel<Object> buffered = ChannelKt.Channel(Channel.UNLIMITED, BufferOverflow.SUSPEND, null);
        Flow<Integer> flow = FlowKt.flowOf(1, 2, 3);
        assertSame(Unit.INSTANCE, flow.collect(new FlowCollectorAdapter(buffered), NO_RESUME));
        ChannelIterator<Object> received = buffered.iterator();
        for (int expected = 1; expected <= 3; expected++) {
            assertEquals(Boolean.TRUE, received.hasNext(NO_RESUME));
            assertEquals(expected, received.next());
        }

        Channel<Object> rendezvous = ChannelKt.Channel(Channel.RENDEZVOUS, BufferOverflow.SUSPEND, null);
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), new FlowCollectorAdapter(rendezvous).emit("waits", NO_RESUME));

        assertSame(Unit.INSTANCE, flow.collect(DiscardingCollector.INSTANCE, NO_RESUME));
    }

    @Test
    public void abortStopsTheFlowForItsOwnerOnlyWithoutATrace() {
        List<Object> seen = new ArrayList<>();
        FlowCollector<Integer>[] self = new FlowCollector[1];
        self[0] = (value, continuation) -> {
            seen.add(value);
            throw new AbortFlowException(self[0]);
        };
        try {
            FlowKt.flowOf(1, 2, 3).collect(self[0], NO_RESUME);
            fail("the flow was not aborted");
        } catch (AbortFlowException abort) {
            FlowAbortChecks.checkOwnership(abort, self[0]);
            assertEquals(List.of(1), seen);
            assertEquals(0, abort.getStackTrace().length);
            try {
                FlowAbortChecks.checkOwnership(abort, DiscardingCollector.INSTANCE);
                fail("another owner's abort was swallowed");
            } catch (AbortFlowException rethrown) {
                assertSame(abort, rethrown);
            }
        }
        assertNotSame(SentinelValues.NULL_TOKEN, SentinelValues.DONE_TOKEN);
        assertEquals("<UNINITIALIZED>", SentinelValues.UNINITIALIZED_TOKEN.toString());
    }

    @Test
    public void fuseDefaultReplacesTheMaskedArgumentsAndRejectsSuperCalls() {
        Object[] got = new Object[3];
        FusibleFlow flow = new FusibleFlow() {
            public Flow fuse(CoroutineContext context, int capacity, BufferOverflow overflow) {
                got[0] = context;
                got[1] = capacity;
                got[2] = overflow;
                return this;
            }

            public Object collect(FlowCollector collector, kotlin.coroutines.Continuation continuation) {
                return Unit.INSTANCE;
            }
        };
        CoroutineContext context = JobKt.Job(null);
        FusibleFlow.FusibleFlowDefaults.fuseDefault(flow, context, 7, BufferOverflow.DROP_LATEST, 6, null);
        assertEquals(List.of(context, -3, BufferOverflow.SUSPEND), List.of(got));
        FusibleFlow.FusibleFlowDefaults.fuseDefault(flow, context, 7, BufferOverflow.DROP_LATEST, 1, null);
        assertEquals(List.of(EmptyCoroutineContext.INSTANCE, 7, BufferOverflow.DROP_LATEST), List.of(got));
        try {
            FusibleFlow.FusibleFlowDefaults.fuseDefault(flow, context, 7, null, 0, new Object());
            fail("a super call with defaults was accepted");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void combinedContextLeavesEveryOperationToItsDelegate() {
        Job job = JobKt.Job(null);
        CombinedContext context = new CombinedContext(new IllegalStateException("cause"), job);
        assertSame(job, context.get(Job.Key));
        assertSame(EmptyCoroutineContext.INSTANCE, context.minusKey(Job.Key));
        assertSame(job, context.plus(EmptyCoroutineContext.INSTANCE));
        assertEquals(1, (int) context.fold(0, (count, element) -> (Integer) count + 1));
    }
}
