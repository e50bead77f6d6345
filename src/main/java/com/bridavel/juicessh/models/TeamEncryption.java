/*
 * TeamEncryption holds one encrypted copy of an item for a team, keyed by item UUID, type and
 * revision. createForUser walks every accepted team of a user, then each shared group and each
 * connection in that group, and calls encryptForTeam on them to create these rows. deleteForTeam
 * removes all rows for one team.
 */
package com.bridavel.juicessh.models;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bridavel.Logger;
import com.bridavel.juicessh.db.BaseModel;
import com.bridavel.juicessh.db.DAO;
import com.bridavel.juicessh.db.DB;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

@DatabaseTable(daoClass = DAO.class, tableName = "teamencryption")
public class TeamEncryption extends BaseModel<TeamEncryption>{

    @DatabaseField(foreign = true)
    public Team team;

    @DatabaseField
    public UUID item;

    @DatabaseField
    public String type;

    @DatabaseField
    public long revision;

    @DatabaseField
    public String data;

    /**
     * Each group is encrypted before its connections. Groups or connections that no longer reload
     * are skipped. A SQLException from a membership query aborts all remaining teams.
     */
    public static void createForUser(User u, Context c) {
        try {
            for(Team team : Team.getForUser(u, c)) {
                List<Share> shares = Share.getForTeam(team, c);
                for(Share s : shares) {
                    if(s.group != null && s.group.reload() != null) {
                        s.group.encryptForTeam(team, c);

                        // Finds the connections in the group through its membership rows.
                        List<ConnectionGroupMembership> mem = DB.createDao(ConnectionGroupMembership.class, c)
                                .queryForEq("group_id", s.group);
                        for(ConnectionGroupMembership m : mem) {
                            if(m.connection != null && m.connection.reload() != null) {
                                m.connection.encryptForTeam(team, c);
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            Logger.error("TeamEncryption", "Failed to create team encryptions: " + e.getMessage());
        }
    }

    /**
     * If the query fails, the error is logged and nothing is deleted.
     */
    public static void deleteForTeam(Team t, Context c) {
        DAO<TeamEncryption, UUID> dao = DB.createDao(TeamEncryption.class, c);
        try {
            List<TeamEncryption> encs = dao.queryForEq("team_id", t);
            dao.delete(encs);
        } catch (SQLException e) {
            Logger.error("TeamEncryption", "Failed to delete team encryptions: " + e.getMessage());
        }
    }
}
