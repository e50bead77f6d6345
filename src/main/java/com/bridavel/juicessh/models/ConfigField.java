/*
 * ORMLite table of setting names, indexed for lookup by name, each with the default that Config
 * returns when no ConfigValue row overrides it.
 */
package com.bridavel.juicessh.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bridavel.juicessh.db.BaseModel;
import com.bridavel.juicessh.db.DAO;

@DatabaseTable(tableName = "configfield", daoClass = DAO.class)
public class ConfigField extends BaseModel<ConfigField> {

    public ConfigField() {
    }

    @DatabaseField(index = true)
    public String name;

    @DatabaseField
    public String defaultValue;
}
