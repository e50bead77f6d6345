/*
 * Collects the JSON object reply of the cloud sync fetch and, when the request finishes, passes it
 * to the starter's SyncCallback through onSynced, or calls onError if no object reply arrived.
 */
package com.bridavel;

import org.json.JSONObject;

public class CloudSyncCallback extends JsonResponseHandler {

    private final CloudSyncStarter starter;
    public JSONObject response;
    public boolean succeeded = false;

    public CloudSyncCallback(CloudSyncStarter starter) {
        super();
        this.starter = starter;
    }

    @Override
    public void onFinish() {
        super.onFinish();

        if(succeeded)
            starter.callback.onSynced(response);
        else
            starter.callback.onError();
    }

    @Override
    public void onObjectSuccess(JSONObject response) {
        super.onObjectSuccess(response);
        succeeded = true;
        this.response = response;
    }

}
