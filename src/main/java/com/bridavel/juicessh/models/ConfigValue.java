/*
 * ORMLite row holding a user-set setting value, linked by foreign key to its ConfigField, which
 * Config queries through the field_id column.
 */
package com.bridavel.juicessh.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bridavel.juicessh.db.BaseModel;
import com.bridavel.juicessh.db.DAO;

@DatabaseTable(tableName = "configvalue", daoClass = DAO.class)
public class ConfigValue extends BaseModel<ConfigValue> {

    @DatabaseField
    public String value;

    @DatabaseField(foreign = true)
    public ConfigField field;

}
