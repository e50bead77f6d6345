/*
 * Persisted terminal target that stores address, port, protocol type, an optional via connection,
 * group, snippet and mosh command. It also holds transient redirect and quick-connect identity
 * fields. Instances display and sort by a name chosen from nickname, address or type, and serve as
 * their own ConnectionProvider. connect and connectWithSnippet build a ConnectionSession, start it
 * and then attach a listener to its transport chain. Identity lookups go through
 * ConnectionIdentity unless a temporary identity is set.
 */
package com.bridavel.juicessh.models;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bridavel.ConnectionSession;
import com.bridavel.juicessh.connections.listeners.BasicTransportChainListener;
import com.bridavel.juicessh.connections.transports.ConnectionProvider;
import com.bridavel.juicessh.db.BaseModel;
import com.bridavel.juicessh.db.DAO;
import com.bridavel.juicessh.db.DB;

import java.sql.SQLException;
import java.util.UUID;

import org.apache.http.conn.util.InetAddressUtils;

@DatabaseTable(tableName = "connection", daoClass = DAO.class)
public class Connection extends BaseModel<Connection> implements
        Comparable<Connection>, ConnectionProvider, Cloneable {

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Stored protocol codes. getTypeName maps each code to a label and any other value to
     * "Unknown".
     */
    public final static int TYPE_SSH = 0;
    public final static int TYPE_MOSH = 1;
    public final static int TYPE_LOCAL = 2;
    public final static int TYPE_TELNET = 3;

    public final static int BACKSPACE_MODE_DEFAULT = 0;
    public final static int BACKSPACE_MODE_LEGACY = 1;

    public final static int REQUESTID_ADD_IDENTITY_FOR_CONNECTION = 45839;

    public Connection() {
    }

    public Connection(String address, int port) {
        this.address = address;
        this.port = port;
    }

    @Override
    public UUID getId() {
        return this.id;
    }

    @DatabaseField
    public String address;

    /**
     * Stays 22 with the no-argument constructor; the two-argument constructor sets it explicitly.
     */
    @DatabaseField
    public int port = 22;

    @DatabaseField
    public String nickname;

    @DatabaseField
    public int type = TYPE_SSH;

    @DatabaseField(foreign = true)
    public Connection via;

    @DatabaseField(foreign = true)
    public ConnectionGroup group;

    @DatabaseField
    public int backspaceMode = 0;

    @DatabaseField(foreign = true)
    public Snippet snippet;

    @DatabaseField(columnName = "mosh_command")
    public String moshCommand;

    /**
     * These three fields have no DatabaseField annotation, so ORMLite does not persist them and
     * they hold null or 0 on each load.
     */
    public String redirectedAddress;
    public int redirectedPort;
    public Identity temporaryQuickConnectIdentity;

    @Override
    public Connection getConnection() {
        return this;
    }

    /**
     * Orders by display name ignoring case, so two connections with the same nickname compare as
     * equal.
     */
    @Override
    public int compareTo(Connection connection) {
        return this.toString().compareToIgnoreCase(connection.toString());
    }


    /**
     * Accepts dotted names whose labels start and end with a letter or digit, with hyphens or
     * underscores allowed inside, and also any IPv4 or IPv6 literal. For example,
     * "web-1.example.org" and "fe80::1%wlan0" pass, while "-host" and "a..b" fail. host must not
     * be null.
     */
    public static boolean isValidHost(String host) {
        // Strip an IPv6 zone index following the '%' symbol
        if (host.contains("%")) host = host.split("%")[0];

        return host.matches(
                "^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-\\_]*[a-zA-Z0-9])\\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-\\_]*[A-Za-z0-9])$"
        ) || InetAddressUtils.isIPv4Address(host) || InetAddressUtils.isIPv6Address(host);
    }

    public String toString() {
        return getDisplayName();
    }

    /**
     * Returns null when id is null or is not a UUID, when no row matches, or when the query fails.
     */
    public static String getDisplayNameById(Context context, String id) {

        try {
            UUID uuid = UUID.fromString(id);
            Connection connection = DB.createDao(Connection.class, context).queryForId(uuid);

            if (connection == null) return null;
            return connection.getDisplayName();
        } catch (NullPointerException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        } catch (SQLException e) {
            return null;
        }

    }

    public String getTypeName() {
        switch (type) {
            case TYPE_SSH:
                return "SSH";
            case TYPE_MOSH:
                return "Mosh";
            case TYPE_LOCAL:
                return "Local Device";
            case TYPE_TELNET:
                return "Telnet";
            default:
                return "Unknown";
        }
    }

    public Identity getIdentity(Context context) {

        // A temporary quick connect identity takes precedence over the stored one
        if (temporaryQuickConnectIdentity != null) {
            return temporaryQuickConnectIdentity;
        }
        return ConnectionIdentity.getIdentityForConnection(this, context);
    }

    /**
     * Constructing ConnectionIdentity saves the link and replaces any earlier one for this
     * connection; the object itself is discarded.
     */
    public void setIdentity(Identity identity, Context context) {
        new ConnectionIdentity(this, identity, context);
    }

    /**
     * Tries a non-empty nickname, then a non-empty address, then "localhost" for local
     * connections, then a fixed placeholder.
     */
    public String getDisplayName() {
        if (nickname != null && !nickname.isEmpty()) return nickname;
        else if (address != null && !address.isEmpty()) return address;
        else if (this.type == Connection.TYPE_LOCAL) return "localhost";
        else return "Invalid Connection";
    }

    /**
     * Unlike connectWithSnippet, this path turns on auto-connect and attaches no snippet.
     */
    public ConnectionSession connect(FragmentActivity activity, BasicTransportChainListener listener) {

        ConnectionSession session = new ConnectionSession(activity, this);
        session.setAutoConnect(true);
        session.connect();

        // connect() only schedules the build, so the listener is in place before it starts.
        session.getTransportChain().addListener(listener);

        return session;
    }

    public ConnectionSession connectWithSnippet(FragmentActivity activity, BasicTransportChainListener listener) {

        ConnectionSession session = new ConnectionSession(activity, this);

        // The snippet is attached only when its content is non-null after reload() has been
        // called; otherwise the session starts without it.
        if (snippet != null) {
            snippet.reload();

            if (snippet != null && snippet.content != null) {
                session.setSnippet(snippet);
            }
        }

        session.connect();
        session.getTransportChain().addListener(listener);
        return session;
    }

}
