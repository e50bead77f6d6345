/*
 * Ends a device registration post: a 401 reply logs the session out through the registrar's
 * context, and any other outcome is ignored.
 */
package com.bridavel;

public class DeviceRegistrationCallback extends EmptyResponseHandler {

    private final DeviceRegistrar registrar;

    public DeviceRegistrationCallback(DeviceRegistrar registrar) {
        super();
        this.registrar = registrar;
    }

    @Override
    public void onFinish() {
        super.onFinish();
        if(getStatusCode() == 401)
            SessionManager.logout(registrar.context);
    }
}
