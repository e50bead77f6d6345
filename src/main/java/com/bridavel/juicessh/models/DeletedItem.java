/*
 * Rows that carry only the inherited id and modified values. exportDeletedItems turns every row
 * into a JSON object holding those two values.
 */
package com.bridavel.juicessh.models;

import android.content.Context;

import com.j256.ormlite.table.DatabaseTable;
import com.bridavel.Logger;
import com.bridavel.juicessh.db.BaseModel;
import com.bridavel.juicessh.db.DAO;
import com.bridavel.juicessh.db.DB;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "deleteditem", daoClass = DAO.class)
public class DeletedItem extends BaseModel<DeletedItem> {

    public static final String TAG	= "Models/DeletedItem";

    /**
     * Null rows are skipped. An SQL or JSON error is logged and the array built so far, possibly
     * empty, is returned.
     */
    public static JSONArray exportDeletedItems(Context context) {

        JSONArray arr = new JSONArray();

        try {

            for (DeletedItem h : DB.createDao(DeletedItem.class, context)
                    .queryForAll()) {
                if (h == null) continue;

                JSONObject obj = new JSONObject();
                obj.put("id", h.id.toString());
                obj.put("modified",h.modified);

                arr.put(obj);
            }

        } catch (SQLException e) {
            Logger.error(TAG, "SQL Error: " + e.getMessage());
        } catch (JSONException e) {
            Logger.error(TAG, "JSON Error: " + e.getMessage());
        }

        return arr;

    }

}
