/*
 * Maps content URIs under a single authority onto the app's SQLite tables for connections,
 * snippets, port forwards, connection groups, group memberships, the plugin log and EC2
 * connections, so plugin apps can read and change them. Every CRUD entry point first requires
 * plugins to be enabled, and, when a purchase is required, a valid session. Without a valid
 * session it opens the purchase screen and returns null or 0. The URI matcher code then chooses
 * the table, id column and model class through getTableName, getIdColumn and getModelClass, while
 * isSafeSelection rejects caller SQL fragments that mention listed words. Insert and update stamp
 * a modified time, and writes notify observers of the URI; insert, update and delete return null
 * or 0 for plugin log and EC2 URIs.
 */
package com.bridavel.juicessh.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.bridavel.Logger;
import com.bridavel.juicessh.activities.PurchaseActivity;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.ConnectionGroup;
import com.bridavel.juicessh.models.ConnectionGroupMembership;
import com.bridavel.juicessh.models.PluginLog;
import com.bridavel.juicessh.models.PortForward;
import com.bridavel.juicessh.models.Snippet;
import com.bridavel.juicessh.models.ec2link.Ec2Connection;
import com.bridavel.AppSettings;
import com.bridavel.ConnectionGroupMembershipContract;
import com.bridavel.ConnectionGroupContract;
import com.bridavel.ConnectionsContract;
import com.bridavel.ColumnsContract;
import com.bridavel.SessionManager;
import com.bridavel.PluginLogContract;
import com.bridavel.PortForwardContract;
import com.bridavel.SnippetsContract;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class PluginContentProvider extends ContentProvider {

    /**
     * Shared by every method. Each resource has a collection path and an item path, where "*"
     * matches one segment: "connections" gives CONNECTIONS and "connections/abc" gives
     * CONNECTIONS_ID. A URI matching neither gets NO_MATCH, which ends in an
     * IllegalArgumentException from a default branch or from getTableName.
     */
    public static final UriMatcher URI_MATCHER;

    /**
     * The codes only need to be distinct; each resource pairs a collection code with an item code,
     * and every switch below lists both.
     */
    private static final int CONNECTIONS = 1;
    private static final int CONNECTIONS_ID = 2;

    private static final int EC2CONNECTIONS = 13;
    private static final int EC2CONNECTIONS_ID = 14;

    private static final int SNIPPETS = 3;
    private static final int SNIPPETS_ID = 4;

    private static final int PORTFORWARDS = 5;
    private static final int PORTFORWARDS_ID = 6;

    private static final int CONNECTIONGROUPS = 7;
    private static final int CONNECTIONGROUPS_ID = 8;

    private static final int CONNECTIONGROUPMEMBERSHIPS = 9;
    private static final int CONNECTIONGROUPMEMBERSHIPS_ID = 10;

    private static final int PLUGINLOG = 11;
    private static final int PLUGINLOG_ID = 12;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("com.bridavel.juicessh.api.v1", "connections", CONNECTIONS);
        URI_MATCHER.addURI("com.bridavel.juicessh.api.v1", "connections/*", CONNECTIONS_ID);

        URI_MATCHER.addURI("com.bridavel.juicessh.api.v1", "ec2connections", EC2CONNECTIONS);
        URI_MATCHER.addURI("com.bridavel.juicessh.api.v1", "ec2connections/*", EC2CONNECTIONS_ID);


        URI_MATCHER.addURI("com.bridavel.juicessh.api.v1", "snippets", SNIPPETS);
        URI_MATCHER.addURI("com.bridavel.juicessh.api.v1", "snippets/*", SNIPPETS_ID);

        URI_MATCHER.addURI("com.bridavel.juicessh.api.v1", "portforwards", PORTFORWARDS);
        URI_MATCHER.addURI("com.bridavel.juicessh.api.v1", "portforwards/*", PORTFORWARDS_ID);

        URI_MATCHER.addURI("com.bridavel.juicessh.api.v1", "connectiongroups", CONNECTIONGROUPS);
        URI_MATCHER.addURI("com.bridavel.juicessh.api.v1", "connectiongroups/*", CONNECTIONGROUPS_ID);

        URI_MATCHER.addURI("com.bridavel.juicessh.api.v1", "connectiongroupmemberships", CONNECTIONGROUPMEMBERSHIPS);
        URI_MATCHER.addURI("com.bridavel.juicessh.api.v1", "connectiongroupmemberships/*", CONNECTIONGROUPMEMBERSHIPS_ID);

        URI_MATCHER.addURI("com.bridavel.juicessh.api.v1", "pluginlog", PLUGINLOG);
        URI_MATCHER.addURI("com.bridavel.juicessh.api.v1", "pluginlog/*", PLUGINLOG_ID);
    }

    /**
     * Does no setup; each call opens the database on demand through DB.getInstance.
     */
    @Override
    public boolean onCreate() {
        return false;
    }

    /**
     * Check whether a selection statement or its arguments mention blacklisted
     * keywords or sensitive columns.
     */
    public final boolean isSafeSelection(String selection, String[] args) {
        // With no selection and no arguments there is nothing to inspect, so the call passes.
        if (selection == null && args == null)
            return true;

        // Matching is a case-insensitive substring test, so "Email = ?" is rejected, and so is any
        // text merely containing a listed word, such as "selected" or "usernames". The camel-case
        // entry is lowered before comparing, so its case does not matter.
        final String[] safetyBlacklist = {"select",
                "identity",
                "given_name", "family_name", "email", "picture",
                "signature", "sessionIdentifier",
                "username", "privatekey", "password",
                "encryption"
        };

        for (String blacklistString : safetyBlacklist) {
            if(selection != null &&
                    selection.toLowerCase(Locale.ENGLISH).contains(blacklistString.toLowerCase(Locale.ENGLISH)))
                return false;
            // A null argument array skips only the argument scan; the selection is still checked
            // against every listed word.
            if (args == null)
                continue;
            for (String selectionArg : args) {
                if (selectionArg.toLowerCase(Locale.ENGLISH).contains(blacklistString.toLowerCase(Locale.ENGLISH)))
                    return false;
            }
        }
        return true;
    }

    // Puts the id argument in front of the caller's selection arguments
    private static String[] withIdArg(String id, String[] args) {
        // Puts the id first so it binds to the leading "?" that callers prepend to the where
        // clause: id "abc" with args ["x", "y"] gives ["abc", "x", "y"], and null args give
        // ["abc"].
        if (args == null)
            return new String[]{id};
        String[] result = new String[args.length + 1];
        result[0] = id;
        System.arraycopy(args, 0, result, 1, args.length);
        return result;
    }

    @Override
    public String getType(Uri uri) {
        // Builds the MIME type from the model's lowercased fully qualified class name, with dir
        // for collection URIs and item for id URIs. For example, CONNECTIONS gives
        // "vnd.android.cursor.dir/com.bridavel.juicessh.models.connection".
        switch (URI_MATCHER.match(uri)) {
            case CONNECTIONS:
                return "vnd.android.cursor.dir/" + Connection.class.getName().toLowerCase(Locale.ENGLISH);
            case CONNECTIONS_ID:
                return "vnd.android.cursor.item/" + Connection.class.getName().toLowerCase(Locale.ENGLISH);
            case SNIPPETS:
                return "vnd.android.cursor.dir/" + Snippet.class.getName().toLowerCase(Locale.ENGLISH);
            case SNIPPETS_ID:
                return "vnd.android.cursor.item/" + Snippet.class.getName().toLowerCase(Locale.ENGLISH);
            case PORTFORWARDS:
                return "vnd.android.cursor.dir/" + PortForward.class.getName().toLowerCase(Locale.ENGLISH);
            case PORTFORWARDS_ID:
                return "vnd.android.cursor.item/" + PortForward.class.getName().toLowerCase(Locale.ENGLISH);
            case CONNECTIONGROUPS:
                return "vnd.android.cursor.dir/" + ConnectionGroup.class.getName().toLowerCase(Locale.ENGLISH);
            case CONNECTIONGROUPS_ID:
                return "vnd.android.cursor.item/" + ConnectionGroup.class.getName().toLowerCase(Locale.ENGLISH);
            case CONNECTIONGROUPMEMBERSHIPS:
                return "vnd.android.cursor.dir/" + ConnectionGroupMembership.class.getName().toLowerCase(Locale.ENGLISH);
            case CONNECTIONGROUPMEMBERSHIPS_ID:
                return "vnd.android.cursor.item/" + ConnectionGroupMembership.class.getName().toLowerCase(Locale.ENGLISH);
            case PLUGINLOG:
                return "vnd.android.cursor.dir/" + PluginLog.class.getName().toLowerCase(Locale.ENGLISH);
            case PLUGINLOG_ID:
                return "vnd.android.cursor.item/" + PluginLog.class.getName().toLowerCase(Locale.ENGLISH);
            case EC2CONNECTIONS:
                return "vnd.android.cursor.dir/" + Ec2Connection.class.getName().toLowerCase(Locale.ENGLISH);
            case EC2CONNECTIONS_ID:
                return "vnd.android.cursor.item/" + Ec2Connection.class.getName().toLowerCase(Locale.ENGLISH);
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, final ContentValues values) {
        // With plugins disabled, nothing is touched and the caller gets null.
        if(!AppSettings.getInstance().arePluginsEnabled()) {
            return null;
        }

        // Starting an activity from a provider context requires FLAG_ACTIVITY_NEW_TASK. The extra
        // lets the purchase screen know a plugin triggered it, and the caller still gets null.
        if(AppSettings.getInstance().isPurchaseRequired() && !SessionManager.hasValidSession(getContext())) {
            // No valid session: show the purchase screen
            Intent upgradeIntent = new Intent(getContext(), PurchaseActivity.class);
            upgradeIntent.putExtra("LAUNCHED_FROM_PLUGIN", true);
            upgradeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            getContext().startActivity(upgradeIntent);
            return null;
        }

        long insertId;

        // Plugin log and EC2 URIs return null before the database is opened; an unmatched URI
        // passes this switch and throws in getTableName.
        switch (URI_MATCHER.match(uri)) {
            case PLUGINLOG:
            case PLUGINLOG_ID:
            case EC2CONNECTIONS:
            case EC2CONNECTIONS_ID:
                return null;
        }

        SQLiteDatabase db = DB.getInstance(getContext()).getWritableDatabase();
        
        // Writes into the caller's ContentValues, replacing any modified value they supplied with
        // the current time in milliseconds.
        values.put("modified", System.currentTimeMillis());
        insertId = db.insert(getTableName(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure, so nothing is notified and the caller gets
        // null.
        if (insertId == -1)
            return null;
        getContext().getContentResolver().notifyChange(uri, null);
        // The returned URI carries the row's UUID from the id column and not the SQLite rowid
        // returned by insert.
        return buildUriForId(uri, insertId);
    }
    
    /**
     * Turns a rowid into a content URI by selecting the id column of the row with that rowid and
     * parsing it as a UUID: rowid 7 runs "rowid = ?" with "7". UUID.fromString throws
     * IllegalArgumentException if the stored id is not in UUID form.
     */
    public final Uri buildUriForId(Uri uri, long id) {
        SQLiteDatabase db = DB.getInstance(getContext()).getWritableDatabase();
        String idColumn = "id";
        String rowIdColumn = "rowid";
        String table = getTableName(uri);
        UUID insertId = null;

        Cursor cursor = db.query(table, new String[]{idColumn}, rowIdColumn + " = ?", new String[]{String.valueOf(id)}, null, null, null);
        // The finally block closes the cursor even when UUID parsing throws.
        try {
            if(cursor.moveToNext()) {
                insertId = UUID.fromString(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        
        // Each code maps to its contract's content URI; EC2 codes use ColumnsContract.CONTENT_URI.
        switch (URI_MATCHER.match(uri)) {
            case CONNECTIONS:
            case CONNECTIONS_ID:
                return Uri.withAppendedPath(ConnectionsContract.contentUri, String.valueOf(insertId));
            case SNIPPETS:
            case SNIPPETS_ID:
                return Uri.withAppendedPath(SnippetsContract.contentUri, String.valueOf(insertId));
            case PORTFORWARDS:
            case PORTFORWARDS_ID:
                return Uri.withAppendedPath(PortForwardContract.contentUri, String.valueOf(insertId));
            case CONNECTIONGROUPS:
            case CONNECTIONGROUPS_ID:
                return Uri.withAppendedPath(ConnectionGroupContract.contentUri, String.valueOf(insertId));
            case CONNECTIONGROUPMEMBERSHIPS:
            case CONNECTIONGROUPMEMBERSHIPS_ID:
                return Uri.withAppendedPath(ConnectionGroupMembershipContract.contentUri, String.valueOf(insertId));
            case PLUGINLOG:
            case PLUGINLOG_ID:
                return Uri.withAppendedPath(PluginLogContract.contentUri, String.valueOf(insertId));
            case EC2CONNECTIONS:
            case EC2CONNECTIONS_ID:
                return Uri.withAppendedPath(ColumnsContract.CONTENT_URI, String.valueOf(insertId));
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {

        // Same plugin and session gate as insert, returning null.
        if(!AppSettings.getInstance().arePluginsEnabled()) {
            return null;
        }

        if(AppSettings.getInstance().isPurchaseRequired() && !SessionManager.hasValidSession(getContext())) {
            // No valid session: show the purchase screen
            Intent upgradeIntent = new Intent(getContext(), PurchaseActivity.class);
            upgradeIntent.putExtra("LAUNCHED_FROM_PLUGIN", true);
            upgradeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            getContext().startActivity(upgradeIntent);
            return null;
        }

        // The second call passes sortOrder as the selection and projection as the arguments, so a
        // projection column or sort naming any listed word, such as "password", also yields null.
        if (!isSafeSelection(selection, selectionArgs) || !isSafeSelection(sortOrder, projection))
            return null;

        SQLiteDatabase db = DB.getInstance(getContext()).getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // Strict mode makes SQLiteQueryBuilder validate the selection against malformed or
        // injected SQL before running it.
        builder.setStrict(true);

        // The default sort applies only when the caller gave none and the projection holds that
        // exact expression string. A row with nickname "" and address "host" gets the name "host"
        // and sorts case-insensitively.
        String finalSortOrder = sortOrder;

        // Alphabetical list name sort, if the 'name' column is selected
        if(TextUtils.isEmpty(finalSortOrder) && projection != null && Arrays.asList(projection).contains("COALESCE(NULLIF(nickname,''), address) AS name"))
            finalSortOrder = "name COLLATE NOCASE ASC";

        // The table is chosen from the matcher code, so an unmatched URI throws here before any
        // query runs.
        builder.setTables(getTableName(uri));

        // For item URIs the last segment is quoted by appendWhereEscapeString, so "snippets/abc"
        // adds id = 'abc'. The builder ANDs this with the caller's selection.
        switch (URI_MATCHER.match(uri)) {
            case CONNECTIONS_ID:
            case SNIPPETS_ID:
            case PORTFORWARDS_ID:
            case CONNECTIONGROUPS_ID:
            case CONNECTIONGROUPMEMBERSHIPS_ID:
            case PLUGINLOG_ID:
            case EC2CONNECTIONS_ID:
                String appendToWhere = getIdColumn(uri) + " = ";
                builder.appendWhere(appendToWhere);
                builder.appendWhereEscapeString(uri.getLastPathSegment());
                break;
        }

        Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, finalSortOrder);
        // Registers the URI so cursors held by callers are told to reload when insert, update or
        // delete call notifyChange on it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        // Same plugin and session gate, returning 0 rows.
        if(!AppSettings.getInstance().arePluginsEnabled()) {
            return 0;
        }

        if(AppSettings.getInstance().isPurchaseRequired() && !SessionManager.hasValidSession(getContext())) {
            // No valid session: show the purchase screen
            Intent upgradeIntent = new Intent(getContext(), PurchaseActivity.class);
            upgradeIntent.putExtra("LAUNCHED_FROM_PLUGIN", true);
            upgradeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            getContext().startActivity(upgradeIntent);
            return 0;
        }

        // Only the selection and its arguments are screened; the column names in values are not.
        if (!isSafeSelection(selection, selectionArgs))
            return 0;

        SQLiteDatabase db = DB.getInstance(getContext()).getWritableDatabase();

        values.put("modified", System.currentTimeMillis());
        
        int updatedRows = 0;

        // Item URIs combine the id with any caller selection. For "connections/abc" with selection
        // "port = ?" and args ["22"], the clause is "id = ? and (port = ?)" with args ["abc",
        // "22"].
        switch (URI_MATCHER.match(uri)) {
            case CONNECTIONS_ID:
            case SNIPPETS_ID:
            case PORTFORWARDS_ID:
            case CONNECTIONGROUPS_ID:
            case CONNECTIONGROUPMEMBERSHIPS_ID:
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    updatedRows = db.update(getTableName(uri), values, getIdColumn(uri) + " = ?", new String[]{id});
                } else {
                    updatedRows = db.update(getTableName(uri), values, getIdColumn(uri) + " = ? and (" + selection + ")", withIdArg(id, selectionArgs));
                }
                break;
            case CONNECTIONS:
            case SNIPPETS:
            case PORTFORWARDS:
            case CONNECTIONGROUPS:
            case CONNECTIONGROUPMEMBERSHIPS:
                // Collection URIs pass the caller's selection unchanged, and SQLiteDatabase.update
                // with a null where clause updates every row of the table.
                updatedRows = db.update(getTableName(uri), values, selection, selectionArgs);
                break;
            case PLUGINLOG_ID:
            case PLUGINLOG:
            case EC2CONNECTIONS:
            case EC2CONNECTIONS_ID:
                // Plugin log and EC2 URIs report 0 rows and skip the notification.
                return 0;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }


        // Observers are notified even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return updatedRows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Same plugin and session gate, returning 0.
        if(!AppSettings.getInstance().arePluginsEnabled()) {
            return 0;
        }

        if(AppSettings.getInstance().isPurchaseRequired() && !SessionManager.hasValidSession(getContext())) {
            // No valid session: show the purchase screen
            Intent upgradeIntent = new Intent(getContext(), PurchaseActivity.class);
            upgradeIntent.putExtra("LAUNCHED_FROM_PLUGIN", true);
            upgradeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            getContext().startActivity(upgradeIntent);
            return 0;
        }


        if (!isSafeSelection(selection, selectionArgs))
            return 0;

        // Read for every URI but used only in the item branches.
        String id = uri.getLastPathSegment();

        int affected = 0;

        String whereClause = selection;
        String[] whereArgs = selectionArgs;

        // Item branches build "id = ?", optionally ANDed with the caller's selection, then fall
        // through. Item and collection deletes therefore share the same select-then-delete path.
        switch (URI_MATCHER.match(uri)) {
            case CONNECTIONS_ID:
            case SNIPPETS_ID:
            case PORTFORWARDS_ID:
            case CONNECTIONGROUPS_ID:
            case CONNECTIONGROUPMEMBERSHIPS_ID:
                whereClause = getIdColumn(uri) + " = ?";
                if (!TextUtils.isEmpty(selection))
                    whereClause += " AND (" + selection + ")";
                whereArgs = withIdArg(id, selectionArgs);
                // fall through
            case CONNECTIONS:
            case SNIPPETS:
            case PORTFORWARDS:
            case CONNECTIONGROUPS:
            case CONNECTIONGROUPMEMBERSHIPS:
                try {
                    // Selects matching ids with the caller's arguments bound through queryRaw,
                    // then deletes by id list through the model's DAO. An id that is null or not a
                    // UUID is logged and left undeleted.
                    String query = "SELECT id";
                    query += " FROM " + getTableName(uri);
                    query += " WHERE " + whereClause;

                    List<String[]> items = DB.createDao(getModelClass(uri), getContext()).queryRaw(query, whereArgs).getResults();
                    List<UUID> ids = new ArrayList<UUID>();
                    for (String[] item : items) {
                        try {
                            ids.add(UUID.fromString(item[0]));
                        } catch (IllegalArgumentException exc) {
                            Logger.error("PluginContentProvider", "Couldn't delete " + getModelClass(uri).getName() + " with invalid id: " + item[0]);
                        } catch (NullPointerException w) {
                            Logger.error("PluginContentProvider", "Couldn't delete " + getModelClass(uri).getName() + " with null id");
                        }
                    }
                    // affected is the count deleteIds reports for the parsed ids.
                    affected += DB.createDao(getModelClass(uri), getContext()).deleteIds(ids);
                } catch (SQLException sqlException) {
                    Logger.error("PluginContentProvider", "Error while deleting " + getModelClass(uri).getName() + " via content provider: " + sqlException.getMessage());
                }

                break;
            case PLUGINLOG_ID:
            case PLUGINLOG:
            case EC2CONNECTIONS:
            case EC2CONNECTIONS_ID:
                // Plugin log and EC2 URIs delete nothing and skip the notification.
                return 0;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        
        getContext().getContentResolver().notifyChange(uri, null);
        return affected;
    }
    
    /**
     * Every matched code, collection or item, maps to the column "id"; any other URI throws.
     */
    public final String getIdColumn(Uri uri) throws IllegalArgumentException {
        String id;
        switch (URI_MATCHER.match(uri)) {
            case CONNECTIONS_ID:
            case CONNECTIONS:
            case SNIPPETS_ID:
            case SNIPPETS:
            case PORTFORWARDS_ID:
            case PORTFORWARDS:
            case CONNECTIONGROUPS_ID:
            case CONNECTIONGROUPS:
            case CONNECTIONGROUPMEMBERSHIPS_ID:
            case CONNECTIONGROUPMEMBERSHIPS:
            case PLUGINLOG_ID:
            case PLUGINLOG:
            case EC2CONNECTIONS_ID:
            case EC2CONNECTIONS:
                id = "id";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        
        return id;
    }
    
    /**
     * Names the SQLite table for each resource pair; for example, both plugin log codes use
     * "plugin_log".
     */
    public final String getTableName(Uri uri) {
        String result;
        switch (URI_MATCHER.match(uri)) {
            case CONNECTIONS_ID:
            case CONNECTIONS:
                result = "connection";
                break;
            case EC2CONNECTIONS_ID:
            case EC2CONNECTIONS:
                result = "ec2connection";
                break;
            case SNIPPETS_ID:
            case SNIPPETS:
                result = "snippet";
                break;
            case PORTFORWARDS_ID:
            case PORTFORWARDS:
                result = "portforward";
                break;
            case CONNECTIONGROUPS_ID:
            case CONNECTIONGROUPS:
                result = "connectiongroup";
                break;
            case CONNECTIONGROUPMEMBERSHIPS_ID:
            case CONNECTIONGROUPMEMBERSHIPS:
                result = "connectiongroupmembership";
                break;
            case PLUGINLOG_ID:
            case PLUGINLOG:
                result = "plugin_log";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        
        return result;
    }
    
    /**
     * Supplies the raw model class that delete passes to DB.createDao and names in log messages;
     * an unmatched URI throws.
     */
    public final Class getModelClass(Uri uri) {
        Class clazz;
        switch (URI_MATCHER.match(uri)) {
            case CONNECTIONS_ID:
            case CONNECTIONS:
                clazz = Connection.class;
                break;
            case EC2CONNECTIONS_ID:
            case EC2CONNECTIONS:
                clazz = Ec2Connection.class;
                break;
            case SNIPPETS_ID:
            case SNIPPETS:
                clazz = Snippet.class;
                break;
            case PORTFORWARDS_ID:
            case PORTFORWARDS:
                clazz = PortForward.class;
                break;
            case CONNECTIONGROUPS_ID:
            case CONNECTIONGROUPS:
                clazz = ConnectionGroup.class;
                break;
            case CONNECTIONGROUPMEMBERSHIPS_ID:
            case CONNECTIONGROUPMEMBERSHIPS:
                clazz = ConnectionGroupMembership.class;
                break;
            case PLUGINLOG_ID:
            case PLUGINLOG:
                clazz = PluginLog.class;
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        
        return clazz;
    }
}
