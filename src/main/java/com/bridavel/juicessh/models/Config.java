/*
 * Keeps settings as named ConfigField rows that carry defaults and ConfigValue rows that carry
 * overrides, and every read takes the first matching value row. createDefaults seeds the names
 * through getOrCreateField. getValue, getBoolean and getInt read a value, falling back to the
 * field default, and setValue writes one. exportConfig and importConfig carry values to and from a
 * JSON array, encrypting with the password from User.getPassword and skipping names rejected by
 * isSyncExcluded. A backup entry replaces a local value only when its modified time is newer.
 */
package com.bridavel.juicessh.models;

import android.content.Context;

import com.bridavel.Crypto;
import com.bridavel.Logger;
import com.bridavel.juicessh.db.DAO;
import java.util.UUID;
import com.bridavel.juicessh.db.DB;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {
    public static final String TAG = "Models/Config";

    /**
     * Inserts the field only when no row has this name, so an existing field keeps its stored
     * default even if the one passed here differs. Returns null on SQL failure.
     */
    public static ConfigField getOrCreateField(String name, String defaultValue, Context context){
        try {
            List<ConfigField> qb = DB.createDao(ConfigField.class, context).queryForEq("name", name);

            if(qb.size() < 1){
                ConfigField field = new ConfigField();
                field.name = name;
                field.defaultValue = defaultValue;
                DB.createDao(ConfigField.class, context).createIfNotExists(field);
                return field;
            }
            else return qb.get(0);
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Existing rows are left untouched, so calling this again is harmless. setValue and
     * importConfig reject names that have no field row, so a new setting has to be listed here
     * before it can be saved.
     */
    public static void createDefaults(Context context){
        getOrCreateField("notifications:enabled", "true", context);
        getOrCreateField("terminal:font_size", "8", context);
        getOrCreateField("terminal:type", "linux", context);
        getOrCreateField("terminal:utf8", "true", context);
        getOrCreateField("terminal:keyboard_position", "1", context);
        getOrCreateField("terminal:theme", Integer.toString(2), context);
        getOrCreateField("terminal:bell_mode", "0", context);
        getOrCreateField("terminal:autocomplete", "0", context);
        getOrCreateField("terminal:horizontal_swipe_mode", "0", context);
        getOrCreateField("mosh:mosh-server", "mosh-server new -s -l LANG=en_US.UTF-8", context);
        getOrCreateField("tutorial:terminal", "false", context);
        getOrCreateField("last:cloudsync", "0", context);
        getOrCreateField("last:teamshare", "0", context);
        getOrCreateField("cloudsync:enabled", "false", context);
        getOrCreateField("cloudsync:identities", "true", context);
        getOrCreateField("session:cache", "", context);
        getOrCreateField("pinlock:style", String.valueOf(2), context);
        getOrCreateField("pinlock:pin", "", context);
        getOrCreateField("changelog:seen_auth_migration_message", "false", context);
        getOrCreateField("version:code", "0", context);
        getOrCreateField("theme:dark", "-1", context);
        getOrCreateField("terminal:margin", "0", context);
        getOrCreateField("terminal:margin_selection", "0", context);
        getOrCreateField("ssh:agent", "false", context);
        getOrCreateField("terminal:font", "", context);
    }

    /**
     * An SQL or JSON error is logged and the objects gathered so far are returned, so the array
     * can be partial or empty.
     */
    public static JSONArray exportConfig(User user, Context context){
        JSONArray arr = new JSONArray();

        try {
            for (ConfigValue cv : DB.createDao(ConfigValue.class, context).queryForAll()) {
                if (cv == null) continue;
                // The check gets the result of reloading the field, and a null result counts as
                // excluded.
                if (Config.isSyncExcluded(cv.field.reload())) continue;

                JSONObject obj = new JSONObject();
                obj.put("id", cv.id.toString());
                obj.put("field", cv.field.name);
                obj.put("modified",cv.modified);
                // importConfig decrypts using the same User.getPassword source, so both sides must
                // have the same password for values to come back.
                obj.put("value", Crypto.encrypt(cv.value, User.getPassword(context)));

                arr.put(obj);
            }
        } catch (SQLException e) {
            Logger.error(TAG, "SQL Error: " + e.getMessage());
        } catch (JSONException e) {
            Logger.error(TAG, "JSON Error: " + e.getMessage());
        }
        return arr;
    }

    /**
     * Returns the first value row for the named field, the field default when there is none, or
     * null for an unknown field or an SQL failure. After createDefaults alone, "terminal:type"
     * gives "linux".
     */
    public static String getValue(String key, Context context){
        try {
            List<ConfigField> qb = DB.createDao(ConfigField.class, context).queryForEq("name", key);
            if(qb == null || qb.size() < 1) return null;

            List<ConfigValue> qbcv = DB.createDao(ConfigValue.class, context).queryForEq("field_id", qb.get(0));

            if(qbcv == null || qbcv.size() < 1) return qb.get(0).defaultValue;

            return qbcv.get(0).value;

        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case, so a null, empty or unknown
     * value reads as false.
     */
    public static boolean getBoolean(Context context, String field) {
        return Boolean.valueOf(getValue(field, context));
    }

    /**
     * Yields -1 when the value is missing or is not an integer; for example, an empty string gives
     * -1.
     */
    public static int getInt(Context context, String field) {
        try {
            return Integer.valueOf(getValue(field, context));
        } catch (NullPointerException e) {
            return -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Skips entries that lack field, value or modified, and entries that name an unknown or
     * excluded field. A field with no local value takes the decrypted backup value, and every
     * write goes through setValue.
     */
    public static void importConfig(JSONArray arr, User user, Context context){
        DAO<ConfigField, UUID> fdao = DB.createDao(ConfigField.class, context);
        DAO<ConfigValue, UUID> cvdao = DB.createDao(ConfigValue.class, context);

        try {

            if(arr.length() <= 0) return;

            for(int i=0;i<arr.length();i++){

                JSONObject cvo = arr.getJSONObject(i);

                // isNull is also true for an absent key.
                if(cvo.isNull("field") || cvo.isNull("value") || cvo.isNull("modified")) continue;

                List<ConfigField> fl = fdao.queryForEq("name", cvo.getString("field"));

                if(fl.size() < 1) {
                    Logger.error(TAG, "Could not import config item as field " + cvo.getString("field") + " does not exist");
                    continue;
                }

                if (Config.isSyncExcluded(fl.get(0))) continue;

                List<ConfigValue> cvl = cvdao.queryForEq("field_id", fl.get(0));

                if(cvl.size() < 1){
                    Logger.info(TAG, "Inserting config from CloudSync backup: " + fl.get(0).name);
                    // A null decryption result is logged and skips only this entry.
                    String value = Crypto.decrypt(cvo.getString("value"), User.getPassword(context));
                    if (value == null) {
                        Logger.error(TAG, "Backup decryption failed for: " + fl.get(0).name);
                    } else {
                        Config.setValue(fl.get(0).name, value, context);
                    }
                }
                else {
                    ConfigValue cv = cvl.get(0);
                    // Equal times keep the local value: a backup time of 1000 against a local 1000
                    // changes nothing, while 1001 replaces it.
                    if(cvo.getLong("modified") > cv.modified){
                        Logger.info(TAG, "Updating config from CloudSync backup: " + fl.get(0).name);
                        String value = Crypto.decrypt(cvo.getString("value"), User.getPassword(context));
                        if (value == null) {
                            Logger.error(TAG, "Backup decryption failed for: " + fl.get(0).name);
                        } else {
                            Config.setValue(fl.get(0).name, value, context);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            // Any of these exceptions ends the loop, so later entries are not imported while
            // earlier ones stay written.
            Logger.error(TAG, "Failed importing config: "+e.getMessage());
            return;
        } catch (SQLException e) {
            Logger.error(TAG, "Failed importing config: "+e.getMessage());
        } catch (Crypto.CryptoException e) {
            Logger.error(TAG, "Failed importing config: Bad AES decyrption password");
            e.printStackTrace();
        }
    }


    /**
     * Updates the first value row for the field or creates one. An unknown field name is logged
     * and nothing is written.
     */
    public static void setValue(String key, String value, Context context){
        try {
            List<ConfigField> qb = DB.createDao(ConfigField.class, context).queryForEq("name", key);
            if(qb == null || qb.size() < 1){
                // Failed to find field
                Logger.error(TAG, "Tried to set config for unknown field: "+key);
                return;
            }

            List<ConfigValue> cvq = DB.createDao(ConfigValue.class, context).queryForEq("field_id", qb.get(0));

            ConfigValue valueToSave;

            if(cvq == null || cvq.size() < 1) valueToSave = new ConfigValue();
            else valueToSave = cvq.get(0);

            valueToSave.field = qb.get(0);
            valueToSave.value = value;

            DB.createDao(ConfigValue.class, context).createOrUpdate(valueToSave);

        } catch (SQLException e) {
            Logger.error(TAG, "Failed to update config value for: "+key);
        }
    }

    /**
     * Excludes null fields, names containing "last:", "session:", "cloudsync:" or "version:"
     * anywhere, and the exact name "terminal:font_size". So "terminal:theme" syncs while
     * "last:teamshare" does not.
     */
    public static boolean isSyncExcluded(ConfigField field) {
        if (field == null || field.name == null) return true;
        if (field.name.contains("last:")) return true;
        if (field.name.contains("session:")) return true;
        if (field.name.contains("cloudsync:")) return true;
        if (field.name.equals("terminal:font_size")) return true;
        if (field.name.contains("version:")) return true;
        return false;
    }
}
