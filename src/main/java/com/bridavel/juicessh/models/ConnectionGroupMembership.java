/*
 * Join row linking a Connection to a ConnectionGroup, with both foreign keys indexed so
 * memberships can be looked up from either side.
 */
package com.bridavel.juicessh.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bridavel.juicessh.db.BaseModel;
import com.bridavel.juicessh.db.DAO;

@DatabaseTable(tableName = "connectiongroupmembership", daoClass = DAO.class)
public class ConnectionGroupMembership extends BaseModel<ConnectionGroupMembership> {

	public static final String TAG	= "ConnectionGroupMembership";

	@DatabaseField(foreign = true, index = true)
	public Connection connection;

	@DatabaseField(foreign = true, index = true)
	public ConnectionGroup group;

}
