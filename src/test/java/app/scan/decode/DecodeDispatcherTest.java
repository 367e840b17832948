/*
 * Tests DecodeDispatcher's waiting queue while its worker thread is held busy. A task whose
 * onCacheChecked blocks on a latch occupies that thread, so later tasks stay in dispatcher.queue.
 * The tests check four things: the oldest waiting task is dropped when the queue grows, a running
 * task stops counting as waiting, cancelAll empties the queue and cancels the waiting decoders,
 * and a decoder turns a QR frame into its text and format. tearDown opens the shared latch so a
 * held worker never outlives its test.
 */
package app.scan.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import result.DecodeResult;

@RunWith(RobolectricTestRunner.class)
public class DecodeDispatcherTest {
    private final CountDownLatch release = new CountDownLatch(1);
    private final DecodeDispatcher dispatcher = new DecodeDispatcher();

    /** Queues a task that, once it runs, says so and holds the dispatcher's thread until the latch opens. */
    private void queueHoldingTask(CountDownLatch started, CountDownLatch until) {
        // The 8x8 blank frame decodes to nothing. Only onCacheChecked matters here: it is called
        // while the task runs, so blocking inside it holds the worker.
        dispatcher.createTaskFromBytes(QrFrames.blank(8, 8), 8, 8, 8, 8, 0, 0, new DecodeListener() {
            public void onDecoded(DecodeResult r) { }
            public void onCacheChecked(boolean hit) {
                started.countDown();
                // An interrupt ends the wait and lets the worker go on.
                try { until.await(); } catch (InterruptedException ignore) { }
            }
        }).queuePosition();
    }

    /** Occupies the dispatcher's one thread until release, so later tasks wait in its queue. */
    private void blockWorker() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        queueHoldingTask(started, release);
        // Waiting until the task has started means it has left the queue, so the later queue sizes
        // count only the tasks added afterwards.
        started.await();
    }

    @After
    public void tearDown() {
        // Opens the shared latch even when a test stopped early, which frees the worker thread.
        release.countDown();
    }

    @Test
    public void aQueueOverTenDropsItsOldestWaitingTask() throws Exception {
        blockWorker();
        List<DecodeTask> tasks = new ArrayList<>();
        // Twelve tasks with no listener join the queue behind the held task. Eleven of them
        // remain, and task 0 is gone because it was the oldest.
        for (int i = 0; i < 12; i++) {
            DecodeTask t = dispatcher.createTaskFromBytes(QrFrames.blank(8, 8), 8, 8, 8, 8, 0, 0, null);
            tasks.add(t);
            t.queuePosition();
        }
        assertEquals(11, dispatcher.queue.size());
        assertFalse(dispatcher.queue.contains(tasks.get(0)));
        assertTrue(dispatcher.queue.contains(tasks.get(1)));
        assertTrue(dispatcher.queue.contains(tasks.get(11)));
    }

    @Test
    public void aTaskThatStartsRunningIsNoLongerCountedAsWaiting() throws Exception {
        blockWorker();
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch finish = new CountDownLatch(1);
        // This second holding task waits in the queue until release opens. Then it runs and blocks
        // on finish.
        queueHoldingTask(running, finish);
        release.countDown();
        running.await();
        // With the first task done and the second one running, the queue is empty. A new task
        // therefore gets position 1, and positions start at 1.
        assertEquals(1, dispatcher.createTaskFromBytes(QrFrames.blank(8, 8), 8, 8, 8, 8, 0, 0, null).queuePosition());
        finish.countDown();
    }

    @Test
    public void cancelAllCancelsTheWaitingTasks() throws Exception {
        blockWorker();
        byte[] qr = QrFrames.qr("cancelled", 200, 200);
        // This task waits behind the held one and has not run when cancelAll is called.
        DecodeTask waiting = dispatcher.createTaskFromBytes(qr, 200, 200, 200, 200, 0, 0, null);
        waiting.queuePosition();
        dispatcher.cancelAll();
        assertEquals(0, dispatcher.queue.size());
        // Its decoder was cancelled, so even a readable QR frame gives null.
        assertNull(waiting.decoder.decode(qr, 200, 200, 200, 200, 0, 0));
    }

    @Test
    public void aQrFrameDecodesToItsTextAndFormatAndABlankOneToNothing() throws Exception {
        // This task is built from a null frame and is never queued; only its decoder is used.
        DecodeTask task = dispatcher.createTaskFromBytes(null, 0, 0, 0, 0, 0, 0, null);
        DecodeResult r = task.decoder.decode(QrFrames.qr("hello qr", 240, 240), 240, 240, 240, 240, 0, 0);
        assertEquals("hello qr", r.getText());
        assertEquals("QR_CODE", r.getFormat());
        // A white frame holds no code, so decode returns null.
        assertNull(task.decoder.decode(QrFrames.blank(240, 240), 240, 240, 240, 240, 0, 0));
    }
}
