/*
 * Exposes a UUID identity together with the Connection model it supplies.
 */
package com.bridavel.juicessh.connections.transports;

import com.bridavel.juicessh.models.Connection;

import java.util.UUID;

public interface ConnectionProvider {
    public UUID getId();
    public Connection getConnection();
}
