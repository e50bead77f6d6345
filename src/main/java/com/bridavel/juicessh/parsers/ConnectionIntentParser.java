/*
 * Turns an Android intent's data URI into one callback on a ParsedConnectionIntentHandler.
 * dispatchIntent cancels an optional notification, then routes on the first path segment to the
 * connect, resume, run or disconnect handler; a URI with no path counts as connect. Depending on
 * the action, the URI host is read as a session id integer, as the UUID of a stored connection
 * provider, or as an address parsed by scheme into a temporary Connection. Problems are reported
 * through onError with HTTP-like codes (400 bad input, 404 not found, 500 storage failure).
 * saveConnection can optionally persist a parsed connection and its identity.
 */
package com.bridavel.juicessh.parsers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import com.bridavel.Logger;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.connections.transports.ConnectionProvider;
import com.bridavel.juicessh.db.DAO;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.Identity;
import com.bridavel.juicessh.models.PortForward;
import com.bridavel.juicessh.models.Snippet;
import com.bridavel.juicessh.models.ec2link.Ec2Connection;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class ConnectionIntentParser {

    /**
     * Looks the UUID up in the Connection, PortForward and Ec2Connection tables, in that order,
     * and stops at the first hit. Ec2Connection is mapped to its own table by its annotation, so
     * it needs a separate query. A SQLException is only printed and ends the search, so it
     * surfaces to callers as the same "not found" IllegalArgumentException.
     */
    public static ConnectionProvider getConnectionProvider(Context context, UUID id) throws IllegalArgumentException {
        ConnectionProvider connectionProvider = null;

        try {
            DAO<Connection, UUID> connectionDbo = DB.createDao(Connection.class, context);
            connectionProvider = connectionDbo.queryForId(id);

            // The later tables are queried only while nothing has been found, so a UUID present in
            // more than one table resolves to the earliest.
            if (connectionProvider == null) {
                DAO<PortForward, UUID> portForwardDbo = DB.createDao(PortForward.class, context);
                connectionProvider = portForwardDbo.queryForId(id);
            }

            if (connectionProvider == null) {
                DAO<Ec2Connection, UUID> ec2Dbo = DB.createDao(Ec2Connection.class, context);
                connectionProvider = ec2Dbo.queryForId(id);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Reached with null either after three misses or after a SQLException. handleConnectIntent
        // and handleRunIntent turn this exception into a 404.
        if (connectionProvider == null) {
            throw new IllegalArgumentException("Connection Provider not found");
        }

        return connectionProvider;
    }

    /**
     * Returns null both for an unknown id and for a database error. handleRunIntent reports either
     * case as a 404.
     */
    public static Snippet getSnippet(Context context, UUID id) {
        Snippet snippet = null;

        try {
            DAO<Snippet, UUID> snippetDbo = DB.createDao(Snippet.class, context);
            snippet = snippetDbo.queryForId(id);
        } catch (SQLException e) {
            // Treated as not found
        }

        return snippet;
    }

    /**
     * Builds a temporary connection (and identity, if user info is given) from the url's scheme, host and port.
     *
     * @throws IllegalArgumentException if it could not be parsed
     */
    public static Pair<ConnectionProvider, Identity> parseConnectionUri(Uri url) throws IllegalArgumentException {
        Connection connection = new Connection();
        connection.address = url.getHost();
        // getPort returns -1 when the URI has no port. That value is replaced further down once
        // the type is known.
        connection.port = url.getPort();

        String intentScheme = url.getScheme();

        // The case-sensitive "juicessh" check rejects plugin URIs here. Callers only get to this
        // point when the host did not parse as a UUID.
        if (intentScheme == null) {
            throw new IllegalArgumentException("ConnectionIntent's scheme has not been specified");
        } else if (intentScheme.equals("juicessh")) {
            throw new IllegalArgumentException("Plugins must specify a valid UUID for intenthostname");
        } else if (intentScheme.equalsIgnoreCase("ssh") | intentScheme.equalsIgnoreCase("ssh-forward") | intentScheme.equalsIgnoreCase("sftp")) {
            connection.type = Connection.TYPE_SSH;
        } else if (intentScheme.equalsIgnoreCase("local")) {
            connection.type = Connection.TYPE_LOCAL;
        } else if (intentScheme.equalsIgnoreCase("mosh")) {
            connection.type = Connection.TYPE_MOSH;
        } else if (intentScheme.equalsIgnoreCase("telnet")) {
            connection.type = Connection.TYPE_TELNET;
        } else {
            throw new IllegalArgumentException("Intent scheme not recognised");
        }

        if (url.getPort() == -1) {
            if (connection.type == Connection.TYPE_TELNET) {
                connection.port = 23;
            } else {
                connection.port = 22;
            }
        }

        Identity identity = null;

        String userInfo = url.getUserInfo();

        if (userInfo != null) {
            identity = new Identity(userInfo);
        }

        // The unsaved identity is attached to the connection so it can be used even when the
        // connection is never persisted.
        connection.temporaryQuickConnectIdentity = identity;

        // ssh-forward only gets through the scheme check to be rejected here. A forward must be
        // addressed by the UUID of a stored PortForward, which getConnectionProvider resolves
        // before parsing is ever tried.
        if (intentScheme.equalsIgnoreCase("ssh-forward")) {
            throw new IllegalArgumentException("SSH-Forward intents must specify a valid UUID for a PortForward item.");
        }

        // The second element is the possibly-null identity. Callers hand it to saveConnection when
        // saving is requested.
        return new Pair<ConnectionProvider, Identity>(connection, identity);
    }

    /**
     * Receiver for every outcome of the parser. Integer session ids and session-key UUIDs refer to
     * sessions that are already running, while ConnectionProvider and Connection describe new
     * connections.
     */
    public interface ParsedConnectionIntentHandler {
        void onRunConnection(Connection connection, Snippet snippet, boolean background);

        void onResume(int sessionId, UUID sessionKey);

        void onConnect(ConnectionProvider connection, boolean background, boolean sftp);

        void onError(int code, String message);

        void onRunSession(int sessionId, UUID sessionKey, Snippet snippet, boolean promptAtEnd);

        void onDisconnect(int sessionId, UUID sessionKey);
    }

    /**
     * Resolves the host either as a stored provider's UUID or, failing that, as an address, then
     * passes the result to onConnect along with the "background" and "sftp" extras.
     */
    public static void handleConnectIntent(Context context, Intent intent, ParsedConnectionIntentHandler handler) {
        Uri url = intent.getData();

        if (url == null) {
            handler.onError(400, "ConnectionIntent has no data");
            return;
        }

        final boolean background = intent.getBooleanExtra("background", false);
        final boolean sftp = intent.getBooleanExtra("sftp", false);

        ConnectionProvider connection;

        String idString = url.getHost();

        try {
            /**
             * If the ID parsed is a UUID then a saved connection, portforward or EC2 connection has been specified,
             * otherwise it could return an IllegalArgumentException, thus parsing an URL, rather than ID.
             */
            UUID id = UUID.fromString(idString);

            // This inner catch has to stay. Without it, the not-found IllegalArgumentException
            // would fall through to the outer catch and be mistaken for a non-UUID host, and the
            // UUID string would then be parsed as an address.
            try {
                connection = getConnectionProvider(context, id);
            } catch (IllegalArgumentException e) {
                handler.onError(404, context.getString(R.string.connectionintentparser_connection_not_found));
                return;
            } catch (Throwable e) {
                handler.onError(500, context.getString(R.string.connectionintentparser_connection_not_found));
                return;
            }


            // Defensive only: getConnectionProvider throws instead of returning null.
            if (connection == null) {
                handler.onError(500, context.getString(R.string.connectionintentparser_connection_not_found));
                return;
            }


        } catch (IllegalArgumentException e) {


            Pair<ConnectionProvider, Identity> result;
            try {
                result = parseConnectionUri(url);
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
                handler.onError(400, e1.getMessage());
                return;
            }

            connection = result.first;

            Connection c = connection.getConnection();

            // With the "save" extra, the parsed identity and connection are stored. A save failure
            // reports onError(500), and execution still continues to onConnect with the temporary
            // connection.
            boolean save = intent.getBooleanExtra("save", false);
            if (save) {
                try {
                    saveConnection(context, result.second, c);
                } catch (SQLException e1) {
                    e1.printStackTrace();
                    handler.onError(500, "Could not save one or both of Identity and Connection");
                }
            }
        }

        handler.onConnect(connection, background, sftp);
    }

    /**
     * Expects an integer session id as the host and a session-key UUID string in the "session_key"
     * extra. It checks these in order and reports the first problem as a 400.
     */
    public static void handleDisconnectIntent(Context context, Intent intent, ParsedConnectionIntentHandler handler) {
        Uri url = intent.getData();

        if (url == null) {
            handler.onError(400, "ConnectionIntent has no data");
            return;
        }

        String hostString = url.getHost();

        if (hostString == null || hostString.isEmpty()) {
            handler.onError(400, "Disconnect requires a valid" + "session_id" + " as host");
            return;
        }

        if (!intent.hasExtra("session_key")) {
            handler.onError(400, "Disconnect requires a valid" + "session_key" + " as an extra");
            return;
        }

        try {
            // NumberFormatException is a subclass of IllegalArgumentException, which is why it is
            // caught first. For example, host "abc" gets the integer message and session_key "xyz"
            // gets the UUID message. getStringExtra returns null when the extra is not a String,
            // and UUID.fromString then throws the NullPointerException caught last.
            int sessionId = Integer.valueOf(hostString);
            UUID sessionKey = UUID.fromString(intent.getStringExtra("session_key"));

            handler.onDisconnect(sessionId, sessionKey);
        } catch (NumberFormatException e) {
            handler.onError(400, "Disconnect requires a valid" + "integer session_id" + " as host");
        } catch (IllegalArgumentException e) {
            handler.onError(400, "Disconnect requires a " + "UUID session_key");
        } catch (NullPointerException e) {
            handler.onError(400, "Disconnect requires a " + "valid non-null UUID for session_key");
        }
    }

    /**
     * A missing data URI is ignored here without any callback. The individual handlers report the
     * same case as a 400.
     */
    public static void dispatchIntent(Context context, Intent intent, ParsedConnectionIntentHandler handler) {
        Uri url = intent.getData();
        if (url == null) {
            return;
        }

        int cancelNotificationId = intent.getIntExtra("NOTIFICATION_TO_CANCEL", 0);
        // Only positive ids are cancelled, because 0 is the default when the extra is absent.
        if (cancelNotificationId > 0) {
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(cancelNotificationId);
        }

        Logger.log("ConnectionIntentParser", "Got a URL: " + url);
        List<String> pathSegments = url.getPathSegments();

        if (pathSegments == null || pathSegments.isEmpty()) {
            handleConnectIntent(context, intent, handler);
            return;
        }

        String intentPath = pathSegments.get(0);

        if (intentPath.equalsIgnoreCase("connect")) {
            handleConnectIntent(context, intent, handler);
        } else if (intentPath.equalsIgnoreCase("resume")) {
            handleResumeIntent(context, intent, handler);
        } else if (intentPath.equalsIgnoreCase("run")) {
            handleRunIntent(context, intent, handler);
        } else if (intentPath.equalsIgnoreCase("disconnect")) {
            handleDisconnectIntent(context, intent, handler);
        } else {
            handler.onError(400, "Intent path must be connect, resume, run or disconnect");
        }

    }

    /**
     * Has the same input rules and exception ordering as handleDisconnectIntent, but ends in
     * onResume.
     */
    public static void handleResumeIntent(Context context, Intent intent, ParsedConnectionIntentHandler handler) {
        Uri url = intent.getData();

        if (url == null) {
            handler.onError(400, "ConnectionIntent has no data");
            return;
        }

        String hostString = url.getHost();

        if (hostString == null || hostString.isEmpty()) {
            handler.onError(400, "Resume requires a valid " + "session_id" + " as host");
            return;
        }

        if (!intent.hasExtra("session_key")) {
            handler.onError(400, "Resume requires a valid " + "session key" + " as extra");
            return;
        }

        try {
            int sessionId = Integer.valueOf(hostString);
            UUID sessionKey = UUID.fromString(intent.getStringExtra("session_key"));

            handler.onResume(sessionId, sessionKey);
        } catch (NumberFormatException e) {
            handler.onError(400, "Resume requires a valid " + "session_id integer" + " for the host");
        } catch (IllegalArgumentException e) {
            handler.onError(400, "Resume requires a " + "valid UUID" + " for session_key");
        } catch (NullPointerException e) {
            handler.onError(400, "Resume requires a " + "valid non-null UUID" + " for session_key");
        }
    }

    /**
     * Runs either a stored snippet ("snippet_id") or a raw command ("command"); exactly one of the
     * two extras must be present. The target is then a running session when "session_key" is
     * given, otherwise a stored connection UUID or a parsed address.
     */
    public static void handleRunIntent(Context context, Intent intent, ParsedConnectionIntentHandler handler) {
        Uri url = intent.getData();

        if (url == null) {
            handler.onError(400, "ConnectionIntent has no data");
            return;
        }

        UUID snippetId = null;
        Snippet snippet = null;
        String command = null;

        // Giving both extras is rejected before either one is read.
        if (intent.hasExtra("snippet_id") && intent.hasExtra("command")) {
            handler.onError(400, "Run requires " + "command OR snippet_id" + " as an extra");
            return;
        }

        if (intent.hasExtra("snippet_id")) {
            try {
                snippetId = UUID.fromString(intent.getStringExtra("snippet_id"));
            } catch (IllegalArgumentException | NullPointerException e) {
                handler.onError(400, "Run requires that " + "snippet_id" + " be a valid UUID");
                return;
            }
        } else if (intent.hasExtra("command")) {
            command = intent.getStringExtra("command");
        } else {
            handler.onError(400, "Neither snippet_id nor command have been specified as an extra");
            return;
        }

        if (snippetId != null) {
            snippet = getSnippet(context, snippetId);
            if (snippet == null) {
                handler.onError(404, context.getString(R.string.connectionintentparser_snippet_not_found_internally));
                return;
            }
        } else if (command != null) {
            // A raw command is wrapped in an unsaved Snippet. It is stored only if should_save is
            // set further down.
            snippet = new Snippet("", command);
        } else {
            handler.onError(404, context.getString(R.string.connectionintentparser_snippet_not_found));
            return;
        }


        String hostString = url.getHost();

        if (hostString == null || hostString.isEmpty()) {
            handler.onError(400, "Run requires a valid " + "session_id, connection_id or address string" + " as host");
            return;
        }

        boolean background = intent.getBooleanExtra("background", false);

        // When a session key is present, the host must be the integer id of an existing session.
        // In that case connection lookup and parsing are skipped entirely.
        if (intent.hasExtra("session_key")) {
            try {
                int sessionId = Integer.valueOf(hostString);
                UUID sessionKey = UUID.fromString(intent.getStringExtra("session_key"));

                handler.onRunSession(sessionId, sessionKey, snippet, background);
            } catch (NumberFormatException e) {
                handler.onError(400, "Run requires a valid " + "integer session_id" + " as host when specifying a session key");
            } catch (IllegalArgumentException e) {
                handler.onError(400, "Run requires that " + "session_key" + " be a valid UUID");
            } catch (NullPointerException e) {
                handler.onError(400, "Run requires that " + "session_key" + " be a non-null UUID");
            }
        } else {
            Connection connection = new Connection();
            try {
                UUID hostId = UUID.fromString(hostString);
                ConnectionProvider connectionProvider;
                // As in handleConnectIntent, this catch keeps a not-found error from being taken
                // for a non-UUID host by the outer catch.
                try {
                    connectionProvider = getConnectionProvider(context, hostId);
                } catch (IllegalArgumentException e) {
                    handler.onError(404, context.getString(R.string.connectionintentparser_connection_not_found));
                    return;
                }
                connection = connectionProvider.getConnection();
            } catch (IllegalArgumentException e) {
                Pair<ConnectionProvider, Identity> result = null;
                try {
                    result = parseConnectionUri(url);
                    connection = result.first.getConnection();
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                    handler.onError(400, e1.getMessage());
                    return;
                }

                // This path reads the extra "should_save", not "save" as in the connect path.
                // Unlike connect, a failure here returns without running anything.
                boolean shouldSave = intent.getBooleanExtra("should_save", false);
                if (shouldSave) {
                    try {
                        saveConnection(context, result.second, connection);
                        DAO<Snippet, UUID> snippetDao = DB.createDao(Snippet.class, context);
                        // A snippet loaded by snippet_id is already stored, so only a
                        // command-built snippet is inserted.
                        if (snippetId == null) {
                            snippetDao.create(snippet);
                        }
                    } catch (SQLException e1) {
                        e1.printStackTrace();
                        handler.onError(500, "Couldn't save" + "connection, identity or snippet");
                        return;
                    }
                }
            }

            handler.onRunConnection(connection, snippet, background);
        }
    }

    /**
     * A local-type connection gets its nickname from a string resource and the address "localhost"
     * before insertion, replacing whatever the URI gave. The connection is inserted first. An
     * identity, when present, is inserted next and then linked with setIdentity. Any SQLException
     * goes to the caller, so a failed identity insert can leave the connection row already stored.
     */
    public static void saveConnection(Context context, Identity identity, Connection connection) throws SQLException {
        if (connection.type == Connection.TYPE_LOCAL) {
            connection.nickname = context.getString(R.string.io_title);
            connection.address = "localhost";
        }

        DAO<Connection, UUID> connDao = DB.createDao(Connection.class, context);
        connDao.create(connection);

        if (identity != null) {
            DAO<Identity, UUID> identDao = DB.createDao(Identity.class, context);
            identDao.create(identity);
            connection.setIdentity(identity, context);
        }
    }


}
