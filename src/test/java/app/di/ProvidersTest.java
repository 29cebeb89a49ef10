package app.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Provider;

public class ProvidersTest {

    @Test
    public void doubleCheckCallsTheProviderOnceAndKeepsItsResult() {
        AtomicInteger calls = new AtomicInteger();
        Provider<Object> memo = DoubleCheck.of(() -> {
            calls.incrementAndGet();
            return new Object();
        });
        assertSame(memo.get(), memo.get());
        assertEquals(1, calls.get());
        assertSame(memo, DoubleCheck.of(memo));
    }

    @Test
    public void doubleCheckCachesNull() {
        AtomicInteger calls = new AtomicInteger();
        Provider<Object> memo = DoubleCheck.of(() -> {
            calls.incrementAndGet();
            return null;
        });
        assertNull(memo.get());
        assertNull(memo.get());
        assertEquals(1, calls.get());
    }

    @Test
    public void recursiveCallReturningAnotherObjectFails() {
        Provider<Object>[] self = new Provider[1];
        AtomicInteger depth = new AtomicInteger();
        self[0] = DoubleCheck.of(() -> {
            // the inner call stores one object, then the outer call returns another
            if (depth.getAndIncrement() == 0) self[0].get();
            return new Object();
        });
        assertThrows(IllegalStateException.class, () -> self[0].get());
    }

    @Test
    public void instanceFactoryHandsBackItsInstanceAndRefusesNull() {
        Object instance = new Object();
        assertSame(instance, InstanceFactory.of(instance).get());
        assertThrows(NullPointerException.class, () -> InstanceFactory.of(null));
    }
}
