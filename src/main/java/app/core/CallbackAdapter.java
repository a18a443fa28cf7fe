/*
 * Adapts the ResponseCallback2 failure callback onto a StorageSource. reportFailure passes the
 * URL, status, error, body and headers unchanged to handleFailure, and the adapter keeps no state
 * of its own.
 */
package app.core;

import java.util.List;
import java.util.Map;

/**
 * Forwards failure reports to the wrapped handler.
 */
public final class CallbackAdapter implements ResponseCallback2 {
    public final StorageSource handler ;
    public CallbackAdapter(StorageSource handler){
        this.handler = handler;
    }

    @Override
    public final void  reportFailure(String requestUrl, int httpStatus, Throwable error, byte[] body, Map<String, List<String>> headers) {
        handler.handleFailure(requestUrl, httpStatus, error, body, headers);
    }
}
