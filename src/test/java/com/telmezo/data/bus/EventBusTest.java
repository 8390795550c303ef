/*
 * Checks the event bus's two delivery rules. A subscriber gets only the events published to its
 * own queue after it subscribed. Events published at the same time from several threads all reach
 * it without any two deliveries overlapping.
 */
package com.telmezo.data.bus;

import static org.junit.Assert.assertEquals;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class EventBusTest {

    /**
     * One queue named test is shared by both tests, and each test makes a fresh EventBus, so no
     * subscription carries over.
     */
    private static final EventQueue<String> QUEUE = new EventQueue<>("test");

    @Test
    public void deliversOnlyEventsPublishedAfterSubscribing() throws Exception {
        EventBus bus = new EventBus();
        final List<String> received = new ArrayList<>();
        // Published before any subscriber exists, so it must not be replayed.
        bus.publish(QUEUE, "old");
        bus.queue(QUEUE).subscribe(new Consumer<String>() {
            @Override
            public void accept(String event) {
                received.add(event);
            }
        });
        bus.publish(QUEUE, "new");
        // A different queue, so this event must not reach the subscriber.
        bus.publish(new EventQueue<String>("other"), "elsewhere");

        assertEquals(1, received.size());
        assertEquals("new", received.get(0));
    }

    @Test
    public void deliversEveryEventPublishedFromOtherThreads() throws Exception {
        final EventBus bus = new EventBus();
        // Not thread-safe on purpose: overlapping deliveries would lose counts.
        final int[] count = {0};
        bus.queue(QUEUE).subscribe(new Consumer<String>() {
            @Override
            public void accept(String event) {
                int c = count[0];
                // Yielding between the read and the write widens the window in which two
                // overlapping deliveries would both read the same count.
                Thread.yield();
                count[0] = c + 1;
            }
        });

        // Every thread waits on this latch, so all four start publishing together and their
        // publishes overlap.
        final CountDownLatch go = new CountDownLatch(1);
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        go.await();
                    } catch (InterruptedException e) {
                        // An interrupted thread publishes nothing, which would leave the count
                        // short.
                        return;
                    }
                    for (int n = 0; n < 5000; n++) {
                        bus.publish(QUEUE, "e");
                    }
                }
            });
            threads[i].start();
        }
        go.countDown();
        for (Thread thread : threads) {
            thread.join();
        }

        // Four threads times 5000 events reach 20000 only if no delivery overlapped another.
        assertEquals(4 * 5000, count[0]);
    }
}
