/*
 * Records which Identity a Connection uses, as a join row with indexed foreign keys to both. The
 * three-argument constructor persists the link itself after deleting the connection's earlier
 * rows. getIdentityForConnection reads the first row back and reloads its identity.
 */
package com.bridavel.juicessh.models;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bridavel.Logger;
import com.bridavel.juicessh.db.BaseModel;
import com.bridavel.juicessh.db.DAO;
import java.util.UUID;
import com.bridavel.juicessh.db.DB;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "connectionidentity", daoClass = DAO.class)
public class ConnectionIdentity extends BaseModel<ConnectionIdentity> {

	public static final String TAG	= "ConnectionIdentity";

	public ConnectionIdentity() {}

	/**
	 * Assign an identity to a connection. Only 1 identity per connection.
	 */
	public ConnectionIdentity(Connection connection, Identity identity, Context context) {
		// The fields are set before the save so the row written by createIfNotExists carries both
		// links.
		this.connection = connection;
		this.identity = identity;

		try {
			DAO<ConnectionIdentity, UUID> dao = DB.createDao(ConnectionIdentity.class,
					context);

			// Each connection can only have 1 identity so remove any others
			List<ConnectionIdentity> old = dao.queryForEq("connection_id",
					connection.id);
			// Rows are deleted one at a time before the insert. An SQL failure midway is logged
			// and can leave the connection with no identity row.
			for (ConnectionIdentity ci : old) {
				dao.delete(ci);
			}

			dao.createIfNotExists(this);

		} catch (SQLException e) {
			Logger.error(TAG, "Failed to assign identity to connection: " + e.getMessage());
		}

	}
	
	/**
	 * Return an identity for the given connection.
	 */
	public static Identity getIdentityForConnection(Connection connection, Context context) {
		try {
			DAO<ConnectionIdentity, UUID> dao = DB.createDao(ConnectionIdentity.class,
					context);
			List<ConnectionIdentity> ci = dao.queryForEq("connection_id", connection.id);
			
			// A missing row, a null identity reference or an identity whose reload returns null
			// all give null; otherwise the reloaded Identity is returned. connection must be
			// non-null.
			if(ci.size() < 1 || ci.get(0).identity==null || ci.get(0).identity.reload() == null) return null;
			return ci.get(0).identity.reload();
		} catch (SQLException e) {
			Logger.error(TAG, "Failed to get identity for connection: " + e.getMessage());
		}
		return null;
	}

	@DatabaseField(foreign = true, index = true)
	public Connection connection;

	@DatabaseField(foreign = true, index = true)
	public Identity identity;
	
}
