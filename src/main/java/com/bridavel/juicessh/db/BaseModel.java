/*
 * Base for ORMLite-persisted models keyed by a random UUID. DAO sets each item's modified stamp on
 * writes, and the sync process reads it. An item can be serialised to JSON from its table's field
 * list, then saved encrypted with the user's password or, per team, into TeamEncryption rows.
 * triggerSync runs the encrypted save on a background thread once SessionManager reports a
 * session; four model classes are excluded.
 */
package com.bridavel.juicessh.db;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.bridavel.Crypto;
import com.bridavel.Logger;
import com.bridavel.SessionManager;
import com.bridavel.juicessh.models.Team;
import com.bridavel.juicessh.models.TeamEncryption;
import com.bridavel.juicessh.models.User;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseModel<T> extends BaseDaoEnabled<T, UUID> {

    public static final String TAG = "Models/BaseModel";

    /**
     * Assigned at construction, so every item has its primary key before its first insert.
     */
    @DatabaseField(id = true, index = true)
    public UUID id = UUID.randomUUID();

    // Timestamp of last modification, used in the sync process.
    @DatabaseField
    public long modified;

    @DatabaseField(foreign = true)
    public User owner;

    @DatabaseField(foreign = true)
    public User lastUpdatedBy;

    @DatabaseField
    public boolean isEncrypted;

    /**
     * Holds the ciphertext written by encryptAndSave. toJson leaves this field out, so the payload
     * never includes an earlier ciphertext.
     */
    @DatabaseField
    public String encrypted;

    public BaseModel() {
        new HashMap<>();
    }

    public T reload() {
        try {
            // Only items without a valid stamp (below 1) are re-read from the database. A refresh
            // matching no row gives null, and a stamped item is returned unchanged without a read.
            if (modified < 1) {
                int updated = super.refresh();
                return updated > 0 ? (T) this : null;
            }

            return (T) this;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        }
        catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void triggerSync(final Context context) {
        if (context == null) return;

        // Don't sync some stuff automatically.
        if (this.getClass().getName().equals("com.bridavel.juicessh.models.User")) return;
        if (this.getClass().getName().equals("com.bridavel.juicessh.models.Purchase")) return;
        if (this.getClass().getName().equals("com.bridavel.juicessh.models.DeletedItem")) return;
        if (this.getClass().getName().equals("com.bridavel.juicessh.models.ImageCache")) return;

        // The session check and the save run off the calling thread, so triggerSync returns at
        // once.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                SessionManager.ensureSession(context, new SessionManager.SessionCallback() {
                    @Override
                    public void onSuccess(User user) {
                        super.onSuccess(user);
                        // Encrypt and save once a session is available.
                        encryptAndSave(context, false, user);
                    }
                });
            }
        });
        t.start();
    }

    /**
     * Encrypts the content of this item and saves it to the db.
     */
    public <T extends BaseModel<?>> void encryptAndSave(Context context, boolean showBroadCast, User user) {

        // Sent before the User check, so a skipped User save still emits the progress broadcast.
        if (showBroadCast) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.bridavel.juicessh.cloudsync.progress").putExtra("type", 2));
        }

        // Users are not encrypted.
        if (this.getClass().getName().equals("com.bridavel.juicessh.models.User")) return;

        JSONObject json = toJson(context);
        Logger.debug(TAG, "Performing encryption of: " + this.getClass().getName() + " / " + this.id.toString());

        try {

            String password = User.getPassword(context);
            encrypted = Crypto.encrypt(json.toString(), password);

            // Re-stamp the item if the password changed after its last modification, else save without touching the modified time.
            if (user != null && user.passwordUpdated > modified) ((DAO) DB.createDao(this.getClass(), context)).update(this);
            else ((DAO) DB.createDao(this.getClass(), context)).updateRaw(this);

        }
        catch (SQLException e) {
            // Log the failed save.
            e.printStackTrace();
        }
    }

    public void encryptForTeam(Team team, Context context) {

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.bridavel.juicessh.cloudsync.progress").putExtra("type", 2));

        JSONObject json = toJson(context);
        try {
            DAO<TeamEncryption, UUID> encryptionsDao = DB.createDao(TeamEncryption.class, context);
            List<TeamEncryption> result = encryptionsDao.query(encryptionsDao.queryBuilder().where().eq("item", id).and().eq("team_id", team).prepare());

            TeamEncryption teamEncryption;
            // Only the first matching row is used. An equal revision means this version is already
            // encrypted for the team, so nothing is written.
            if (result.size() > 0) {
                teamEncryption = result.get(0);
                if (result.get(0).revision == modified) {
                    return;
                }
            }
            else {
                teamEncryption = new TeamEncryption();
            }

            Logger.debug(TAG, "Performing team encryption of: " + this.getClass().getName() + " / " + this.id.toString());

            // With no stored team password the item is skipped silently.
            String password = team.getStoredPasswordFor(context);
            if (password == null) return;

            // Decrypting the team's test value and comparing it to a fixed marker confirms the
            // password before data is written. A mismatch throws, the exception is swallowed
            // below, and the row is left untouched.
            if ("JuiceSSH".equals(Crypto.decrypt(team.encryptionTest,password))) {
                teamEncryption.team = team;
                teamEncryption.item = this.id;
                teamEncryption.type = this.getClass().getName();
                teamEncryption.data = Crypto.encrypt(json.toString(), password);
                // Recording modified as the revision lets the equality check above skip unchanged
                // items next time.
                teamEncryption.revision = modified;

                encryptionsDao.createOrUpdate(teamEncryption);
            }
            else {
                throw new Crypto.CryptoException();
            }

        } catch (Crypto.CryptoException e) {

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public <T extends BaseModel<?>> JSONObject toJson(Context context) {
        JSONObject json = new JSONObject();
        DAO<T, UUID> dao = (DAO<T, UUID>) DB.createDao(this.getClass(), context);
        // The field list comes from this class's ORMLite table info, so only persisted fields are
        // serialised. getField sees only public fields, and a field it cannot read is omitted.
        for (FieldType field : dao.getTableInfo().getFieldTypes()) {
            try {
                if (field.getFieldName().equals("id") || field.getFieldName().equals("modified") || field.getFieldName().equals("encrypted")) continue;
                else if (field.getForeignIdField() != null) {
                    // If we have a foreign ID we need to grab the associated object to see if it has an ID, and add that ID to the JSON, not the whole object.
                    Object value = this.getClass().getField(field.getFieldName()).get(this);
                    // A null foreign reference adds no key.
                    if (value == null) continue;

                    // If it's a string just dump the objects value.
                    if (value.getClass().getName().equals("java.lang.String")) json.put(field.getFieldName(), value);
                    else {
                        // Grab the UUID from the related object and json that up.
                        UUID related = (UUID) value.getClass().getField("id").get(value);
                        // The related object's public id must be a UUID. A null id is put as null,
                        // which org.json treats as removing the key.
                        if (related != null) json.put(field.getFieldName(), related.toString());
                        else json.put(field.getFieldName(), null);
                    }

                }
                else json.put(field.getFieldName(), this.getClass().getField(field.getFieldName()).get(this));
            }
            catch (NoSuchFieldException e) {}
            catch (JSONException e) {}
            catch (IllegalArgumentException e) {}
            catch (IllegalAccessException e) {}
        }

        // Reflection and JSON errors are swallowed per field, so the result holds whatever fields
        // could be read.
        return json;
    }

}
