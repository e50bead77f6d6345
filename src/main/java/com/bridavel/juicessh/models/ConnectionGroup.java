/*
 * Named folder for connections: toString returns the name, and sorting compares names ignoring
 * case.
 */
package com.bridavel.juicessh.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bridavel.juicessh.db.BaseModel;
import com.bridavel.juicessh.db.DAO;

@DatabaseTable(tableName = "connectiongroup", daoClass = DAO.class)
public class ConnectionGroup extends BaseModel<ConnectionGroup>
		implements Comparable<ConnectionGroup>
{

	public static final String TAG	= "ConnectionGroup";

	public ConnectionGroup() {}

	public ConnectionGroup(String name) {
		this.name = name;
	}

	@DatabaseField
	public String name = "";

	@Override
	public int compareTo(ConnectionGroup other) {
		return this.toString().compareToIgnoreCase(other.toString());
	}

	public String toString() {
		return name;
	}

}
