/*
 * Decodes one frame on the dispatcher's thread, reports to its listener, and always removes itself
 * from the dispatcher's deque at the end. Each task owns its own ImageReader, so cancel stops only
 * this task's reader. Exceptions from the reader or the listener are printed and swallowed.
 */
package app.scan.decode;

import reader.ImageReader;
import logging.Logger;
import result.DecodeResult;

public class DecodeTask implements Runnable {

    public ImageReader decoder;
    public DecodeParams params;
    public DecodeListener listener;
    public DecodeDispatcher dispatcher;

    public DecodeTask(DecodeDispatcher dispatcher, DecodeParams params, DecodeListener listener) {
        this.dispatcher = dispatcher;
        this.params = params;
        this.listener = listener;
        decoder = new ImageReader();
    }

    @Override
    public void run() {
        try {
            // With known data dimensions, a positive cache check skips the full decode
            if (params.dataWidth != 0 && params.dataHeight != 0) {
                boolean cacheHit = decoder.checkCache(params.data, params.width, params.height);
                if (listener != null) {
                    listener.onCacheChecked(cacheHit);
                }
                // On a hit, onCacheChecked(true) is the only callback this task makes.
                if (cacheHit) {
                    return;
                }
            }

            long start = System.currentTimeMillis();
            DecodeResult result = decoder.decode(params.data, params.dataWidth, params.dataHeight,
                    params.width, params.height, params.left, params.top);
            Logger.log("reader time: " + (System.currentTimeMillis() - start));
            // A null result produces no callback at all.
            if (result != null && listener != null) {
                listener.onDecoded(result);
            }
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            // Runs on the cache-hit return and after exceptions as well.
            dispatcher.remove(this);
        }
    }

    public void cancel() {
        decoder.cancel();
    }

    public int queuePosition() {
        // Submits the task to the executor on each call, so calling it twice runs the decode
        // twice.
        return dispatcher.enqueue(this);
    }
}
