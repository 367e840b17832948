/*
 * Callbacks from a DecodeTask, invoked on the dispatcher's worker thread.
 */
package app.scan.decode;

import result.DecodeResult;

public interface DecodeListener {
    void onDecoded(DecodeResult decodeResult);
    void onCacheChecked(boolean hit);
}
