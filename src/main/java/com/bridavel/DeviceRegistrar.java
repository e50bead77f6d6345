/*
 * Acts as the session callback for device registration. Once a session exists, it posts the given
 * device id with the build's manufacturer, model and serial to /devices under the session cookie.
 */
package com.bridavel;

import android.content.Context;
import android.os.Build;

import com.bridavel.juicessh.models.User;

public final class DeviceRegistrar extends SessionManager.SessionCallback {

    public final String deviceId;
    public final Context context;

    public DeviceRegistrar(String deviceId, Context context) {
        this.deviceId = deviceId;
        this.context = context;
    }

    @Override
    public void onSuccess(User user) {
        RequestParams params = new RequestParams();
        params.e("device", this.deviceId);
        params.e("make", Build.MANUFACTURER);
        params.e("model", Build.MODEL);
        params.e("serial", Build.SERIAL);

        ApiRequest request = new ApiRequest();
        request.setUserAgent(SessionManager.buildUserAgent(context));
        request.addHeader("Cookie", "session=" + user.sessionIdentifier);
        // DeviceRegistrationCallback logs the session out if this post gets a 401 reply.
        request.post(SessionManager.apiUrl() + "/devices", params, new DeviceRegistrationCallback(this));
    }

    /**
     * Session failures are dropped here, so no registration is sent and nothing is reported.
     */
    @Override
    public void onError(String error) {}
}
