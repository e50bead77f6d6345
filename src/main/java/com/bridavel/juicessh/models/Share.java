/*
 * Share links a ConnectionGroup to a Team. Its two lookups return the shares on one side and drop
 * any whose other side is missing or no longer loads.
 */
package com.bridavel.juicessh.models;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bridavel.juicessh.db.BaseModel;
import com.bridavel.juicessh.db.DAO;
import java.util.UUID;
import com.bridavel.juicessh.db.DB;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@DatabaseTable(daoClass = DAO.class, tableName = "share")
public class Share extends BaseModel<Share> {

	@DatabaseField(foreign = true, index = true)
	public ConnectionGroup group;

	@DatabaseField(foreign = true, index = true)
	public Team team;
	
	public static List<Share> getForTeam(Team t, Context c) {
		try {
			DAO<Share, UUID> shareDao = DB.createDao(Share.class, c);
			// Matches on the team_id column, which ORMLite fills from the Team's id.
			List<Share> shares = shareDao.queryForEq("team_id", t);

			// Removing through the iterator filters the list in place without a concurrent
			// modification error. A share is dropped when its group is null or reload returns
			// null.
			for(Iterator<Share> i = shares.iterator(); i.hasNext(); ) {
				Share s = i.next();
				if(s.group == null || s.group.reload() == null) {
				    i.remove();
                }
			}

			return shares;
		} catch (SQLException e) {
			// A query failure yields an empty, mutable list.
			return new ArrayList<Share>();
		}
	}
	
	public static List<Share> getForGroup(ConnectionGroup g, Context c) {
		try {
			DAO<Share, UUID> shareDao = DB.createDao(Share.class, c);
			List<Share> shares = shareDao.queryForEq("group_id", g);

            for(Iterator<Share> i = shares.iterator(); i.hasNext(); ) {
                Share s = i.next();
                // Same filter as getForTeam, applied to the team side.
                if(s.team == null || s.team.reload() == null) {
                    i.remove();
                }
            }

			return shares;
		} catch (SQLException e) {
			return new ArrayList<Share>();
		}
	}
	
}
