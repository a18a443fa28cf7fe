/*
 * Connection state for a client that is not connected yet: connect asks the owning client to start
 * connecting, any submitted task is rejected, and disconnect closes every API client. Connection
 * callbacks arriving in this state are ignored.
 */
package app.core;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.Collections;

/**
 * Connection state used while the client is not connected yet.
 */
public final class ClientConnectionManager implements ClientConnectionState {

  public final GoogleApiClientImpl client;

  public ClientConnectionManager(GoogleApiClientImpl client) {
    this.client = client;
  }

  @Override
  public final void connect() {
    client.startConnecting();
  }

  @Override
  public final <A extends ClientApi.ClientType, T extends com.google.android.gms.common.api.internal.do_<? extends StatusResult, A>> T submit(T task) {
    throw new IllegalStateException("GoogleApiClient is not connected yet.");
  }

  @Override
  public final void disconnect() {
    // Disconnects every API client held in the owning client's map, then empties the owner's
    // active set so nothing from this attempt is still counted as active.
    for (ClientApi.Client client : client.clients.values()) {
      client.disconnect();
    }
    client.owner.activeSet = Collections.emptySet();
  }

  @Override
  public final boolean isConnected() {
    return false;
  }

  @Override
  public final void onConnected(Bundle connectionHint) {

  }

  @Override
  public final void onConnectionSuspended(int cause) {

  }

  @Override
  public final void onConnectionFailed(ConnectionResult result, ClientApi<?> api, boolean allowReconnect) {

  }
}
