/*
 * Receives a Status and hands it, with the CompletionSource given at construction, to
 * TaskStatusUtil.completeWithStatus.
 */
package app.core;

import com.google.android.gms.common.api.Status;

public final class StatusResultCallback extends StatusCallbackStub {
    public final CompletionSource resultHolder;

    public StatusResultCallback(ServiceClient client, CompletionSource resultHolder) {
        this.resultHolder = resultHolder;
    }

    @Override
    public final void onResult(Status status) {
        TaskStatusUtil.completeWithStatus(status, this.resultHolder);
    }
}
