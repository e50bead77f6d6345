package com.bridavel;

import org.json.JSONObject;

/**
 * The session settings a new account starts with (filled by Session.saveDefaults).
 */
public class DefaultSessionConfig extends JSONObject {

    public DefaultSessionConfig() {
        super();
    }
}
