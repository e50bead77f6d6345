/*
 * An ORMLite SQLite helper that creates and migrates the local schema and moves model rows to and
 * from JSON arrays for cloud sync. getInstance keeps one shared helper open, and createDao builds
 * a DAO on that helper's connection source; both export and import go through it. exportToJson
 * writes each row either as plain JSON or as an encrypted blob, and re-encrypts rows whose
 * ciphertext is missing or older than the user's last password change. importFromJson walks a JSON
 * array. It inserts rows it does not have and updates existing rows only when the incoming
 * modified stamp is newer, decrypting with the user's password and then with any stored team
 * passwords, and it reports each change to the sync context. It can afterwards delete local rows
 * that were not in the import, while onCreate and onUpgrade keep the tables in step with schema
 * version 55.
 */
package com.bridavel.juicessh.db;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.bridavel.CloudSyncContext;
import com.bridavel.Crypto;
import com.bridavel.Logger;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.models.ConfigField;
import com.bridavel.juicessh.models.ConfigValue;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.ConnectionCounter;
import com.bridavel.juicessh.models.ConnectionGroup;
import com.bridavel.juicessh.models.ConnectionGroupMembership;
import com.bridavel.juicessh.models.ConnectionIdentity;
import com.bridavel.juicessh.models.DeletedItem;
import com.bridavel.juicessh.models.Host;
import com.bridavel.juicessh.models.Identity;
import com.bridavel.juicessh.models.PluginLog;
import com.bridavel.juicessh.models.PortForward;
import com.bridavel.juicessh.models.Purchase;
import com.bridavel.juicessh.models.Share;
import com.bridavel.juicessh.models.Snippet;
import com.bridavel.juicessh.models.Team;
import com.bridavel.juicessh.models.TeamEncryption;
import com.bridavel.juicessh.models.TeamMembership;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.models.ec2link.Ec2Connection;
import com.bridavel.juicessh.models.ec2link.Ec2Filter;
import com.bridavel.juicessh.models.ec2link.Ec2GroupMapping;
import com.bridavel.juicessh.models.ec2link.Ec2Mapping;
import com.bridavel.juicessh.models.ec2link.Ec2Profile;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DB extends OrmLiteSqliteOpenHelper {
    /**
     * Shared helper returned by getInstance. It is replaced whenever it is found null or closed,
     * so callers should fetch it through getInstance rather than read it directly.
     */
    public static DB instance;

    public DB (Context context)
    {
        // The database file name comes from User.getAccountHash, so a different hash opens a
        // different database file. 55 is the schema version that onUpgrade migrates toward, and
        // R.raw.ormlite_config supplies the table configuration.
        super (context, User.getAccountHash (context), null, 55, R.raw.ormlite_config);
    }

    /**
     * Returns one JSON object per row of the model's table. A JSONException drops only that row.
     * An SQLException during the query is logged and ends the export, returning whatever was
     * collected so far.
     */
    public static <T extends BaseModel<?>> JSONArray exportToJson (Class<T> c, User user, Context context, boolean encrypted)
    {
        JSONArray json = new JSONArray ();
        DAO<T, UUID> dao = createDao (c, context);

        try {
            for (T model : dao.queryForAll())
            {
                try {
                    if (encrypted)
                    {
                        JSONObject modelJson = new JSONObject ();

                        // Encrypt model if it's unencrypted or it's out of date
                        if (model.encrypted == null || model.encrypted.length() < 1 || user.passwordUpdated > model.modified)
                        {
                            // This runs before the fields below are read, so the entry carries
                            // whatever encryptAndSave leaves in model.encrypted and
                            // model.modified.
                            model.encryptAndSave (context, true, user);
                        }

                        // An encrypted entry exposes only the id, the modified stamp and the
                        // ciphertext. Its "_encrypted" flag of true is what importFromJson checks
                        // before trying to decrypt "data".
                        modelJson.put("id", model.id);
                        modelJson.put("_encrypted", true);
                        modelJson.put("modified", model.modified);
                        modelJson.put("data", model.encrypted);

                        json.put (modelJson);
                    } else {
                        // A plain entry is the model's own JSON with the same three bookkeeping
                        // keys added, which overwrite any keys of the same name from toJson.
                        JSONObject modelJson = model.toJson (context);
                        modelJson.put ("id", model.id);
                        modelJson.put ("_encrypted", false);
                        modelJson.put ("modified", model.modified);
                        json.put (modelJson);
                    }
                } catch (JSONException e) {
                    Logger.error ("DB", "JSON error: " + e.getMessage ());
                }
            }
        } catch (SQLException e) {
            Logger.error ("DB", "Failed to export: " + e.getMessage ());
        }

        return json;
    }

    /**
     * Reopens through OpenHelperManager whenever there is no helper or the old one was closed. It
     * passes the application context, so the helper's lifetime is not bound to the caller's
     * context.
     */
    public static DB getInstance (Context context)
    {
        if (instance == null || !instance.isOpen())
            instance = OpenHelperManager.getHelper (context.getApplicationContext(), DB.class);

        return instance;
    }

    /**
     * Processes the array item by item. A JSON or SQL failure on one item is logged and only that
     * item is skipped. An encrypted item that no known password decrypts throws CryptoException
     * and ends the whole import. With removeOld set, local rows missing from the import are
     * deleted at the end.
     */
    public static <T extends BaseModel<?>> void importFromJson (JSONArray json, Class<T> c, CloudSyncContext ctx, User user, boolean removeOld, Context context)
        throws Crypto.CryptoException
    {
        ArrayList<UUID> importedIds = new ArrayList<UUID> ();
        DAO<T, UUID> dao = createDao (c, context);

        // Loop over all models in the JSON array
        for (int i = 0; i < json.length (); i++)
        {
            // One progress broadcast of type 6 is sent per array element, before any parsing, so
            // listeners get a tick even for items that fail or are unchanged.
            Intent intent = new Intent("com.bridavel.juicessh.cloudsync.progress").putExtra ("type", 6);
            LocalBroadcastManager.getInstance (context).sendBroadcast (intent);

            UUID id = null;
            T model = null;
            boolean newModel = false;
            try {
                // Find or create a model
                id = UUID.fromString (json.getJSONObject (i).getString ("_id"));
                long modified = json.getJSONObject(i).getLong("modified");
                model = dao.queryForId (id);

                if (model == null)
                {
                    // A bare row holding only the id is inserted first, so the UPDATE built below
                    // has a row to target. newModel marks that row for removal if this item later
                    // fails.
                    model = c.newInstance ();
                    model.id = id;
                    dao.createRaw (model);
                    newModel = true;
                } else if (modified > model.modified)
                {
                    newModel = false;
                } else {
                    ctx.recordChange(CloudSyncContext.SyncMode.MODE_UNCHANGED, model, model);
                    importedIds.add(id);
                    continue;
                }

                // Update the model
                JSONObject json_model;
                // The user's password is tried first, then each stored team password that has a
                // TeamEncryption entry for this item id.
                if (json.getJSONObject (i).getBoolean ("_encrypted"))
                {
                    String data = null;

                    try {
                        data =
                            Crypto.decrypt (
                                json.getJSONObject (i).getString ("data"),
                                User.getPassword (context)
                            );
                    } catch (Crypto.CryptoException e) {
                        // Ignore any crypto exception, we'll try against the team encryption next
                    }

                    // Check to see if we have a TeamEncryption object with a password stored
                    // for this object ID and try that as well
                    if (data == null)
                    {
                        DAO<TeamEncryption, UUID> encs =
                            createDao (TeamEncryption.class, context);

                        // Stops at the first team password that yields data. Later TeamEncryption
                        // entries are not tried.
                        for (TeamEncryption enc : encs.queryForEq("item", id)) {
                            try {
                                data = Crypto.decrypt (
                                    enc.data,
                                    Team.getStoredPassword (enc.team.id, context)
                                );
                            } catch (Crypto.CryptoException e) {
                                // Ignore any crypto exception, we'll try against the
                                // next TeamEncryption
                            }

                            if (data != null)
                                break;
                        }
                    }

                    // An item that no key can decrypt aborts the import before any local row is
                    // removed, so the caller can ask for the right password.
                    if (data == null)
                    {
                        Logger.error ("DB", "Failed to decrypt " + c.getName() + ": " + id);
                        // The bare row inserted above is removed before throwing, so a failed
                        // decrypt leaves no empty row behind.
                        if (newModel) dao.deleteRaw (model);
                        throw new Crypto.CryptoException ("Failed to decrypt " + c.getName() + ": " + id);
                    } else {
                        json_model = new JSONObject (data);
                    }
                } else
                    json_model = json.getJSONObject (i);

                // The UPDATE is driven by the table's field list, not by the JSON keys. JSON keys
                // with no matching column are ignored, and columns whose JSON value is null or
                // absent keep their stored value.
                UpdateBuilder<T, UUID> builder = dao.updateBuilder ();
                for (FieldType field : dao.getTableInfo ().getFieldTypes())
                {
                    if (field.getFieldName() == null)
                        continue;

                    // id identifies the row and is used in the WHERE clause. modified is set once
                    // after the loop.
                    if (field.getFieldName().equals("id") || field.getFieldName().equals("modified"))
                        continue;

                    // isEncrypted, user, owner and lastUpdatedBy come from the outer array element
                    // rather than from the decrypted json_model, so they are taken from the
                    // envelope even for encrypted items. The three user references go into their
                    // "_id" foreign columns.
                    if (field.getFieldName().equals("isEncrypted"))
                    {
                        if (json.getJSONObject(i).has("_encrypted"))
                        {
                            builder.updateColumnValue("isEncrypted", json.getJSONObject(i).getBoolean("_encrypted"));
                        }
                    } else if (field.getFieldName().equals("user") && json.getJSONObject(i).has("user"))
                    {
                        String user_id = json.getJSONObject(i).getString("user");
                        builder.updateColumnValue("user_id", new SelectArg(UUID.fromString(user_id)));
                    } else if (field.getFieldName().equals("owner") && json.getJSONObject(i).has("owner"))
                    {
                        String user_id = json.getJSONObject(i).getString("owner");
                        builder.updateColumnValue("owner_id", new SelectArg(UUID.fromString(user_id)));
                    } else if (field.getFieldName().equals("lastUpdatedBy") && json.getJSONObject(i).has("lastUpdatedBy"))
                    {
                        String user_id = json.getJSONObject(i).getString("lastUpdatedBy");
                        builder.updateColumnValue("lastUpdatedBy_id", new SelectArg(UUID.fromString(user_id)));
                    } else if (!json_model.isNull(field.getFieldName()))
                    {
                        // Foreign fields are stored in a "<name>_id" column and arrive as UUID
                        // strings. The String field moshCommand is written to the "mosh_command"
                        // column, which upgrade step 53 adds. SelectArg passes these values as
                        // bound arguments.
                        if (field.getForeignIdField() != null)
                            builder.updateColumnValue(field.getFieldName() + "_id", new SelectArg(UUID.fromString(json_model.getString(field.getFieldName()))));
                        else if (field.getType().getName().equals("java.util.UUID"))
                            builder.updateColumnValue(field.getFieldName(), new SelectArg(UUID.fromString(json_model.getString(field.getFieldName()))));
                        else if (field.getType().getName().equals("java.lang.String"))
                            builder.updateColumnValue(field.getFieldName().equals("moshCommand") ? "mosh_command" : field.getFieldName(), new SelectArg(json_model.getString(field.getFieldName())));
                        else if (field.getType().getName().equals("int"))
                            builder.updateColumnValue(field.getFieldName(), json_model.getInt(field.getFieldName()));
                        else if (field.getType().getName().equals("com.j256.ormlite.dao.ForeignCollection"))
                        {
                            // Skip over any nested foreign collections
                        }
                        else if (field.getType().getName().equals("boolean") || field.getType().getName().equals("java.lang.Boolean"))
                        {
                            // Booleans may arrive as integers. For example, 0 becomes false and 5
                            // becomes true. Any other type, such as a JSON boolean, is passed
                            // through unchanged.
                            Object fieldValue = json_model.get(field.getFieldName());

                            if (fieldValue.getClass().getName().equals("java.lang.Integer"))
                            {
                                if (fieldValue.equals(0))
                                    builder.updateColumnValue(field.getFieldName(), false);
                                else
                                    builder.updateColumnValue(field.getFieldName(), true);
                            } else {
                                builder.updateColumnValue(field.getFieldName(), fieldValue);
                            }
                        } else if (field.getType().getName().equals("long"))
                            builder.updateColumnValue(field.getFieldName(), json_model.getLong(field.getFieldName()));
                        else
                            Logger.error(field.getFieldName(), "Cannot import CloudSync field: " + field.getType().getName());
                    }
                }

                builder.updateColumnValue ("modified", modified);

                // Example: for an incoming stamp of 1700, a stored stamp of 1200 is updated, while
                // a stored stamp of 1800 matches no row and keeps its values. A stamp below 1
                // updates the row without any check.
                if (modified < 1)
                    builder.where().idEq (id);
                else
                    builder.where().idEq (id).and().lt("modified", modified);

                PreparedUpdate<T> update = builder.prepare();

                // Snapshots are taken before and after the update so the sync context can compare
                // them. For a new model only the post-update row is recorded, because the
                // pre-update row was just the bare insert.
                T preModel = dao.queryForId (id);

                dao.update (update);

                T postModel = dao.queryForId (id);

                if (newModel)
                    ctx.recordChange(CloudSyncContext.SyncMode.MODE_CREATED, null, postModel);
                else
                    ctx.recordChange(CloudSyncContext.SyncMode.MODE_UPDATED, preModel, postModel);

                // Only items that reach this point, or existing rows whose import failed, are
                // protected from the removeOld pass.
                importedIds.add (id);
            } catch (JSONException e) {
                e.printStackTrace ();
                // On failure a new bare row is deleted, while an existing id is still added to
                // importedIds so removeOld does not delete the local copy.
                keepFailedImport (dao, importedIds, id, model, newModel);
            } catch (SQLException e) {
                e.printStackTrace();
                Logger.error("DB", "SQL: " + e.getMessage());
                keepFailedImport (dao, importedIds, id, model, newModel);
            } catch (InstantiationException e) {
                // Reflection failures come from c.newInstance before anything was inserted, so
                // there is nothing to undo. The item is not added to importedIds, but it had no
                // local row either.
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // Deletes every row whose id is neither in importedIds nor equal to the user's id. For
        // example, with local rows A, B and C and imported A and C, B is recorded as MODE_DELETED
        // and removed. Ids are compared by string, once for each imported id.
        if (removeOld)
        {
            try {
                for (T obj : dao.queryForAll ())
                {
                    boolean matches = true;
                    for (UUID id : importedIds) {
                        if (id.toString ().equals (obj.id.toString ()))
                            matches = false;
                    }

					// The signed-in user's own id is never removed, which matters when the model
					// imported is the user table itself.
					if (obj.id.toString().equals (user.id.toString()))
						matches = false;

                    if (matches)
                    {
                        Logger.info("DB", "Deleted unwanted " + c.getName() + ": " + obj.id.toString());
                        ctx.recordChange(CloudSyncContext.SyncMode.MODE_DELETED, obj, null);
                        dao.deleteRaw(obj);
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Undoes the effect of a failed item. A row inserted for this item is deleted, and an existing
     * row's id is kept in importedIds. Nothing happens when the id was never parsed.
     */
    private static <T extends BaseModel<?>> void keepFailedImport (DAO<T, UUID> dao, ArrayList<UUID> importedIds, UUID id, T model, boolean newModel)
    {
        if (id == null)
            return;

        if (newModel)
        {
            try {
                dao.deleteRaw (model);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            importedIds.add (id);
    }

    /**
     * Builds a DAO on the shared helper's connection source and attaches the context to it.
     * Returns null after logging when construction throws an SQLException.
     */
    public static <T extends BaseModel<?>> DAO<T, UUID> createDao (Class<T> c, Context context)
    {
        try {
            DAO<T, UUID> dao = new DAO<T, UUID> (DB.getInstance(context).getConnectionSource(), c);
            dao.context = context;
            return dao;
        } catch (SQLException e) {
            Logger.error ("DB", e.getMessage ());
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Drops and recreates the listed tables. User and Purchase are created only if absent and are
     * never dropped, so their rows survive. An SQLException is logged and stops the sequence,
     * leaving the later tables uncreated.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.dropTable(connectionSource, ConfigField.class, true);
            TableUtils.dropTable(connectionSource, ConfigValue.class, true);
            TableUtils.dropTable(connectionSource, Connection.class, true);
            TableUtils.dropTable(connectionSource, ConnectionGroup.class, true);
            TableUtils.dropTable(connectionSource, ConnectionGroupMembership.class, true);
            TableUtils.dropTable(connectionSource, Identity.class, true);
            TableUtils.dropTable(connectionSource, DeletedItem.class, true);
            TableUtils.dropTable(connectionSource, ConnectionIdentity.class, true);
            TableUtils.dropTable(connectionSource, Team.class, true);
            TableUtils.dropTable(connectionSource, TeamMembership.class, true);
            TableUtils.dropTable(connectionSource, Share.class, true);
            TableUtils.dropTable(connectionSource, TeamEncryption.class, true);
            TableUtils.dropTable(connectionSource, ConnectionCounter.class, true);
            TableUtils.dropTable(connectionSource, Host.class, true);
            TableUtils.dropTable(connectionSource, Snippet.class, true);
            TableUtils.dropTable(connectionSource, Ec2Connection.class, true);
            TableUtils.dropTable(connectionSource, Ec2Filter.class, true);
            TableUtils.dropTable(connectionSource, Ec2GroupMapping.class, true);
            TableUtils.dropTable(connectionSource, Ec2Mapping.class, true);
            TableUtils.dropTable(connectionSource, Ec2Profile.class, true);
            TableUtils.dropTable(connectionSource, PluginLog.class, true);

            TableUtils.createTable(connectionSource, ConfigField.class);
            TableUtils.createTable(connectionSource, ConfigValue.class);
            TableUtils.createTable(connectionSource, Connection.class);
            TableUtils.createTable(connectionSource, ConnectionGroup.class);
            TableUtils.createTable(connectionSource, ConnectionGroupMembership.class);
            TableUtils.createTable(connectionSource, Identity.class);
            TableUtils.createTableIfNotExists(connectionSource, User.class);
            TableUtils.createTable(connectionSource, DeletedItem.class);
            TableUtils.createTableIfNotExists(connectionSource, Purchase.class);
            TableUtils.createTable(connectionSource, ConnectionIdentity.class);
            TableUtils.createTable(connectionSource, Team.class);
            TableUtils.createTable(connectionSource, TeamMembership.class);
            TableUtils.createTable(connectionSource, Share.class);
            TableUtils.createTable(connectionSource, TeamEncryption.class);
            TableUtils.createTable(connectionSource, ConnectionCounter.class);
            TableUtils.createTable(connectionSource, Host.class);
            TableUtils.createTable(connectionSource, Snippet.class);
            TableUtils.createTable(connectionSource, Ec2Connection.class);
            TableUtils.createTable(connectionSource, Ec2Filter.class);
            TableUtils.createTable(connectionSource, Ec2GroupMapping.class);
            TableUtils.createTable(connectionSource, Ec2Mapping.class);
            TableUtils.createTable(connectionSource, Ec2Profile.class);
            TableUtils.createTable(connectionSource, PortForward.class);
            TableUtils.createTable(connectionSource, PluginLog.class);
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.error(DB.class.getName(), "Unable to create databases: " + e.getMessage());
        }
    }

    /**
     * oldVersion + 1 selects the first step still to apply, and every case after it also runs. For
     * example, an old version of 47 enters at case 48, creates PluginLog, then adds the columns of
     * steps 51 to 55. Old versions below 36 match no case and nothing is migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Each step falls through to the next; a failed step stops the upgrade
        switch (oldVersion + 1) {
            case 37:
            case 38:
            case 39:
            case 40:
                // createTable issues a plain CREATE TABLE, which fails if the table already
                // exists. The checked exception is rethrown as the unchecked
                // android.database.SQLException because onUpgrade cannot declare checked
                // exceptions.
                try {
                    TableUtils.createTable(connectionSource, Host.class);
                    TableUtils.createTable(connectionSource, Snippet.class);
                }
                catch (SQLException e)
                {
                    Logger.error(DB.class.getName(), "Unable to upgrade database from version " + oldVersion + " to new " + newVersion);
                    e.printStackTrace();
                    throw new android.database.SQLException(e.getMessage(), e);
                }

            case 41:
            case 42:
                try {
                    TableUtils.createTable(connectionSource, Ec2Connection.class);
                    TableUtils.createTable(connectionSource, Ec2Filter.class);
                    TableUtils.createTable(connectionSource, Ec2GroupMapping.class);
                    TableUtils.createTable(connectionSource, Ec2Mapping.class);
                    TableUtils.createTable(connectionSource, Ec2Profile.class);
                } catch (SQLException e) {
                    Logger.error(DB.class.getName(), "Unable to upgrade database from version " + oldVersion + " to new " + newVersion);
                    e.printStackTrace();
                    throw new android.database.SQLException(e.getMessage(), e);
                }

            case 43:
                try {
                    TableUtils.createTable(connectionSource, PortForward.class);
                } catch (SQLException e) {
                    Logger.error(DB.class.getName(), "Unable to upgrade database from version " + oldVersion + " to new " + newVersion);
                    e.printStackTrace();
                    throw new android.database.SQLException(e.getMessage(), e);
                }

            case 44:
            case 45:
            case 46:
                try {
                    // PortForward is dropped and recreated, so any forwards stored under versions
                    // 43 to 45 are lost. A database at version 42 creates the table at case 43 and
                    // then rebuilds it here.
                    TableUtils.dropTable(connectionSource, PortForward.class, true);
                    TableUtils.createTable(connectionSource, PortForward.class);
                } catch (SQLException e) {
                    Logger.error(DB.class.getName(), "Unable to upgrade database from version " + oldVersion + " to new " + newVersion);
                    e.printStackTrace();
                    throw new android.database.SQLException(e.getMessage(), e);
                }

            case 47:
                // Raw ALTER statements sit outside any try, so their android SQLException leaves
                // onUpgrade directly. Existing rows get a type of 0.
                sqLiteDatabase.execSQL("ALTER TABLE `connection` ADD COLUMN type INTEGER DEFAULT 0;");
                sqLiteDatabase.execSQL("ALTER TABLE `ec2connection` ADD COLUMN type INTEGER DEFAULT 0;");

            case 48:
            case 49:
            case 50:
                try {
                    TableUtils.createTable(connectionSource, PluginLog.class);
                } catch (SQLException e) {
                    Logger.error(DB.class.getName(), "Unable to upgrade database from version " + oldVersion + " to new " + newVersion);
                    e.printStackTrace();
                    throw new android.database.SQLException(e.getMessage(), e);
                }

            case 51:
                sqLiteDatabase.execSQL("ALTER TABLE `ec2mapping` ADD COLUMN defaultType INTEGER DEFAULT 0;");

            case 52:
                // VARCHAR(36) holds a UUID string in the "<name>_id" form that importFromJson
                // writes for foreign fields.
                sqLiteDatabase.execSQL("ALTER TABLE `connection` ADD COLUMN `snippet_id` VARCHAR(36);");
                sqLiteDatabase.execSQL("ALTER TABLE `ec2connection` ADD COLUMN `snippet_id` VARCHAR(36);");

            case 53:
                // This is the column that importFromJson maps the moshCommand field onto.
                sqLiteDatabase.execSQL("ALTER TABLE `connection` ADD COLUMN `mosh_command` VARCHAR(255);");
                sqLiteDatabase.execSQL("ALTER TABLE `ec2connection` ADD COLUMN `mosh_command` VARCHAR(255);");

            case 54:
                sqLiteDatabase.execSQL("ALTER TABLE `identity` ADD COLUMN `snippet_id` VARCHAR(36);");

            // The last case matches version 55 passed to the constructor. A schema change needs a
            // new case here and a matching increase of that number.
            case 55:
                sqLiteDatabase.execSQL("ALTER TABLE `connection` ADD COLUMN backspaceMode INTEGER DEFAULT 0;");
        }
    }
}
