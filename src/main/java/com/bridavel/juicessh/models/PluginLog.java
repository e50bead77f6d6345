/*
 * PluginLog keeps an audit of messages tied to a plugin package. Each log call writes the message
 * to Logger, saves a row, then prunes rows older than DAYS_TO_KEEP days, so the table holds at
 * most about a week of entries.
 */
package com.bridavel.juicessh.models;

import android.content.Context;
import android.os.Binder;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.bridavel.Logger;
import com.bridavel.juicessh.db.BaseModel;
import com.bridavel.juicessh.db.DAO;
import com.bridavel.juicessh.db.DB;

import java.sql.SQLException;

@DatabaseTable(daoClass = DAO.class, tableName = "plugin_log")
public class PluginLog extends BaseModel<PluginLog> {
	
	public static final String TAG = "PluginLog";

    public static final int DAYS_TO_KEEP = 7;

	@DatabaseField
	public String packageName;
	
	@DatabaseField
	public String message;
	
	/**
	 * Resolves the UID of the process in the current Binder call, so it is only meaningful while
	 * handling a call from another app.
	 */
	public static String getCallingPackageName(Context c) {
		return c.getPackageManager().getNameForUid(Binder.getCallingUid());
	}
	
	public static void log(Context c, String packageName, String message) {
		PluginLog log = new PluginLog();
		log.packageName = packageName;
		log.message = message;
		
		Logger.info(TAG,"(" + log.packageName + ") " + message);
		
		try {
			// A failed save is only logged. The purge below still runs.
			DB.createDao(PluginLog.class, c).createAndStamp(log);
		} catch (SQLException e) {
			Logger.error(TAG,"Could not save plugin log entry: " + log.packageName + ": " + log.message);
		}

        purgeOldEntries(c);
    }

    public static void purgeOldEntries(Context c) {
        long now = System.currentTimeMillis();
        // 7 * 24 * 60 * 60 * 1000L = 604,800,000 ms. The long literal keeps the final product in
        // long arithmetic.
        long keepFrom = now - (DAYS_TO_KEEP * 24 * 60 * 60 * 1000L);

        try {
            DAO logDao = DB.createDao(PluginLog.class, c);
            DeleteBuilder db = logDao.deleteBuilder();
            // Deletes every row whose modified timestamp lies before the cutoff, for all packages
            // at once.
            db.where().lt("modified", keepFrom);
            db.delete();
        } catch(SQLException e) {
            Logger.error(TAG, "Unable to purge old plugin log entries: " + e.getMessage());
        }
    }

}
