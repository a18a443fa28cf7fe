/*
 * A Callback that hands a failed request's code, error and body to a StorageSource, tagged with
 * the group id fixed at construction.
 */
package app.core;

import java.util.List;
import java.util.Map;

public final class FailureForwarder implements Callback {
    public final StorageSource handler;
    public final String groupId;

    public FailureForwarder(StorageSource handler, String groupId) {
        this.handler = handler;
        this.groupId = groupId;
    }

    @Override
    public final void onFailure(String url, int code, Throwable error, byte[] body, Map<String, List<String>> headers) {
        // The url and headers are dropped; only code, error, body and the stored groupId reach the
        // handler.
        handler.handleFailure(code, error, body, groupId);
    }
}
