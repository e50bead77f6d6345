/*
 * Counts how often each connection is opened and supplies the most used ones. incrementCounter
 * adds one to the connection's counter rows, or creates a row at 1 when none exists.
 * getTopConnections reads the highest positive counts and passes them through removeInvalid, which
 * deletes counters with no connection id. removeInvalid also drops counters whose connection row
 * is gone, unless it can recover that connection from the EC2 table.
 */
package com.bridavel.juicessh.models;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.bridavel.Logger;
import com.bridavel.juicessh.db.BaseModel;
import com.bridavel.juicessh.db.DAO;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.ec2link.Ec2Connection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

@DatabaseTable(tableName = "connectioncounter", daoClass = DAO.class)
public class ConnectionCounter extends BaseModel<ConnectionCounter> {

    public static final String TAG	= "ConnectionCounter";

    @DatabaseField(foreign = true, index = true)
    public Connection connection;

    @DatabaseField
    public int count;

    /**
     * Sorting by descending count and the limit are applied before invalid entries are removed, so
     * fewer than limit results can come back. An SQL failure yields an empty list.
     */
    public static List<ConnectionCounter> getTopConnections(Context context, long limit) {

        DAO<ConnectionCounter, UUID> dao = DB.createDao(ConnectionCounter.class, context);

        try {

            QueryBuilder<ConnectionCounter, UUID> qb = dao.queryBuilder();

            qb.orderBy("count", false);
            qb.limit(limit);

            Where<ConnectionCounter, UUID> where = qb.where();
            where.gt("count", 0);

            List<ConnectionCounter> tempList = dao.query(where.prepare());

            return removeInvalid(tempList, context);

        } catch (SQLException e) {
            Logger.error(TAG, "Failed to fetch top used connections");
            return new ArrayList<ConnectionCounter>();
        }


    }

    public static void incrementCounter(Connection connection, Context context) {

        try {
            DAO<ConnectionCounter, UUID> dao = DB.createDao(ConnectionCounter.class, context);

            // Every counter row for the connection is incremented, so duplicate rows each grow by
            // one. connection and its id must be non-null.
            List<ConnectionCounter> counters = dao.queryForEq("connection_id", connection.id);

            if (counters.size() > 0) {
                for (ConnectionCounter counter : counters) {
                    counter.count += 1;
                    dao.update(counter);
                }
            } else {
                ConnectionCounter counter = new ConnectionCounter();
                counter.connection = connection;
                counter.count = 1;
                dao.create(counter);
            }

        } catch (SQLException e) {
            Logger.error(TAG, "Could not increment connection counter for: " + connection.id.toString());
        }

    }

    /**
     * Changes and returns the same list. A counter with no connection reference is deleted from
     * the database and the list. A counter whose connection cannot be reloaded is kept only if an
     * Ec2Connection with that id exists; otherwise it leaves the list but its row stays.
     */
    public static List<ConnectionCounter> removeInvalid(List<ConnectionCounter> list, Context context) {
        ListIterator iterator = list.listIterator();
        while (iterator.hasNext()) {
            ConnectionCounter item = (ConnectionCounter) iterator.next();
            if (item.connection == null || item.connection.id == null) {
                Logger.error(TAG, "Deleting invalid connection counter: " + item.id);
                try {
                    DB.createDao(ConnectionCounter.class, context).delete(item);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                iterator.remove();
                continue;
            }

            Connection connection = item.connection.reload();
            if (connection == null) {
                // Fall back to an EC2 connection with the same id
                try {
                    // The result is assigned to a Connection variable, so Ec2Connection is a
                    // Connection subtype. A null result falls through to the removal below.
                    connection = DB.createDao(Ec2Connection.class, context).
                            queryForId(item.connection.id);
                    item.connection = connection;
                    iterator.set(item);
                } catch (SQLException e) {
                    // treated as a missing connection below
                }
            }

            if (connection == null) {
                iterator.remove();
            }
        }
        return list;
    }
}
