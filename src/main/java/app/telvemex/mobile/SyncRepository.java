/*
 * Hands records and commands from both RelayAgent and PeerServer to one Store, sending merges to
 * replicate and commands to control.
 */
package app.telvemex.mobile;

import org.json.JSONArray;
import org.json.JSONObject;

final class SyncRepository implements RelayAgent.Repository, PeerServer.Repository {
  private final Store store;

  SyncRepository(Store store) {
    this.store = store;
  }

  @Override
  public JSONArray merge(JSONArray records) throws Exception {
    return store.replicate(records);
  }

  @Override
  public JSONObject control(JSONObject command) throws Exception {
    return store.control(command);
  }
}
