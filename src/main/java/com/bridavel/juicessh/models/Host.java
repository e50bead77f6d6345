/*
 * Persists four string columns named hostname, key, fingerprint and type in the host table, with
 * no behaviour of its own.
 */
package com.bridavel.juicessh.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bridavel.juicessh.db.BaseModel;
import com.bridavel.juicessh.db.DAO;

@DatabaseTable(tableName = "host", daoClass = DAO.class)
public class Host extends BaseModel<Host> {

    public Host() {
    }

    @DatabaseField
    public String hostname;

    @DatabaseField
    public String key;

    @DatabaseField
    public String fingerprint;

    @DatabaseField
    public String type;
}
