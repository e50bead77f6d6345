/*
 * Team is a persisted team with a name and encryption metadata. The team password itself is never
 * stored: only its hash, in the default SharedPreferences, under a key hashed from the account and
 * team id. Membership lookups go through TeamMembership. deleteWithDependents removes shares,
 * memberships and team encryptions before the team row, then starts a cloud sync.
 */
package com.bridavel.juicessh.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.bridavel.Hasher;
import com.bridavel.Logger;
import com.bridavel.juicessh.db.BaseModel;
import com.bridavel.juicessh.db.DAO;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.services.CloudSync;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@DatabaseTable(daoClass = DAO.class, tableName = "team")
public class Team extends BaseModel<Team> implements Comparable<Team> {

    @DatabaseField
    public String name;

    @DatabaseField
    public long passUpdated;

    @DatabaseField
    public String encryptionTest;

    /**
     * Not a database field, so it lives only in memory.
     */
    public String password;

    /**
     * All dependent rows are fetched before any delete runs. Dependents are deleted before the
     * team row. Any SQLException stops the remaining steps silently, and no sync is started then.
     */
    public void deleteWithDependents(Context c) {
        try {
            DAO<Share, UUID> gmDao = DB.createDao(Share.class, c);
            DAO<TeamMembership, UUID> membershipDao = DB.createDao(TeamMembership.class, c);
            DAO<TeamEncryption, UUID> encryptionDao = DB.createDao(TeamEncryption.class, c);
            List<Share> shares = gmDao.queryForEq("team_id", this);
            List<TeamMembership> memberships = membershipDao.queryForEq("team_id", this);
            List<TeamEncryption> encryptions = encryptionDao.queryForEq("team_id", this);


            // Delete Shares
            gmDao = DB.createDao(Share.class, c);
            gmDao.delete(shares);

            // Delete Team Memberships
            membershipDao = DB.createDao(TeamMembership.class, c);
            membershipDao.delete(memberships);

            // Delete TeamEncryptions
            encryptionDao = DB.createDao(TeamEncryption.class, c);
            encryptionDao.delete(encryptions);

            // Delete team
            DB.createDao(Team.class, c).delete(this);

            // Reached only after every delete succeeds.
            CloudSync.startSync(c);
        } catch (SQLException e) {
        }
    }

    /**
     * Saves a hash of the password, never the password. Hashing the account string together with
     * the team id gives each account on the device its own entry. Requires a non-null id. commit
     * writes synchronously.
     */
    public void storePassword(Context c, String password) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();

        String key = Hasher.hash(User.getAccount(c) + id.toString());
        editor.putString(key, Hasher.hash(password));
        editor.commit();
    }

    /**
     * Returns the stored hash, or null if storePassword has not run for this account and team.
     */
    public String getStoredPasswordFor(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getString(Hasher.hash(User.getAccount(c) + id.toString()), null);
    }

    /**
     * Same key as getStoredPasswordFor, for callers that only hold the team id.
     */
    public static String getStoredPassword(UUID id, Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getString(Hasher.hash(User.getAccount(c) + id.toString()), null);
    }

    /**
     * Returns teams only for memberships the user has accepted. A SQLException is printed and
     * whatever was collected so far, possibly nothing, is returned.
     */
    public static <T> List<Team> getForUser(User u, Context c) {
        List<Team> teams = new ArrayList<Team>();
        DAO<TeamMembership, UUID> dao = DB.createDao(TeamMembership.class, c);
        try {
            QueryBuilder<TeamMembership, ?> query = dao.queryBuilder();
            Where where = query.where();
            where.eq("user_id", u);
            where.and();
            where.eq("accepted", true);
            List<TeamMembership> memberships = dao.query(query.prepare());
            for (TeamMembership m : memberships) {
                // reload returns null for a team deleted locally; such teams are left out.
                if (m.team != null && m.team.reload() != null) teams.add(m.team.reload());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return teams;
    }

    /**
     * Deletes each membership row for this user and team, one at a time. A failure partway is
     * logged, and the rows already deleted stay deleted.
     */
    public void leaveTeam(User u, Context c) {
        DAO<TeamMembership, UUID> dao = DB.createDao(TeamMembership.class, c);
        try {
            QueryBuilder<TeamMembership, ?> query = dao.queryBuilder();
            Where where = query.where();
            where.eq("user_id", u);
            where.and();
            where.eq("team_id", this);

            for(TeamMembership m : dao.query(query.prepare())) {
                dao.delete(m);
            }
        } catch (SQLException e) {
            Logger.error("Models/BaseModel", "Could not leave team: " + e.getMessage());
        }
    }

    /**
     * Case-insensitive order by name.
     */
    public int compareTo(Team o) {
        return this.name.compareToIgnoreCase(o.name);
    }

    public String toString() {
        return name;
    }

}
