/*
 * Runs DecodeTasks on a thread pool whose work queue is the public deque itself, so anything
 * removed from that deque never runs. A task is submitted through queuePosition, which calls
 * enqueue, and removes itself through remove when its run ends. enqueue caps the backlog by
 * dropping the oldest waiting task, and cancelAll cancels and drops every waiting task.
 */
package app.scan.decode;

import logging.Logger;

import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DecodeDispatcher {

    public static final String THREAD_NAME = "b";

    public ExecutorService executor;

    public final LinkedBlockingDeque<Runnable> queue = new LinkedBlockingDeque<>();
    public static final int MAX_QUEUE_SIZE = 10;

    public DecodeDispatcher() {
        // Core size 1, maximum 2, 10-second keep-alive; because the deque is unbounded,
        // ThreadPoolExecutor adds threads beyond the core one only when an offer fails, so tasks
        // run one at a time and the rest wait.
        executor = new ThreadPoolExecutor(1, 2, 10, TimeUnit.SECONDS,
                queue, ThreadUtils.newThreadFactory("decode dispatcher", false));
    }

    public synchronized void cancelAll(){
        LinkedBlockingDeque<Runnable> blockingDeque = queue;
        // Only tasks still waiting are cancelled; the one already running is not in the deque and
        // keeps going.
        for (Runnable task : blockingDeque) {
            ((DecodeTask)task).cancel();
        }
        queue.clear();
    }

    public DecodeTask createTaskFromBytes(byte[] bitmap, int dataWidth, int dataHeight,
                                          int width, int height, int left, int top, DecodeListener listener){
        return createTask(new DecodeParams(bitmap, dataWidth, dataHeight,
                width, height, left, top), listener);
    }

    public DecodeTask createTask(DecodeParams params, DecodeListener listener){
        return new DecodeTask(this, params, listener);
    }

    public synchronized int enqueue(DecodeTask task) {
        // Trims only when more than MAX_QUEUE_SIZE tasks wait, taking the oldest from the head:
        // with 11 waiting, one is dropped and the new task brings it back to 11. The dropped task
        // is neither cancelled nor reported to its listener.
        if (queue.size() > MAX_QUEUE_SIZE) {
            queue.remove();
        }
        execute(task);
        Logger.log("blockingDeque: " + queue.size());
        // Counts the tasks still waiting after the hand-off, not the one running.
        return queue.size();
    }

    public final synchronized void execute(Runnable task) {
        executor.execute(task);
    }

    public final synchronized void remove(Deque<Runnable> queue,DecodeTask task){
        // The queue is the executor's own, so it takes the next waiting task by itself.
        if (queue.size() > 0) {
            queue.remove(task);
        }
    }

    public void remove(DecodeTask task) {
        remove(queue, task);
    }

    public final synchronized void runNext() {
        if(queue.isEmpty()){
            return;
        }
        execute(queue.getFirst());
    }
}
