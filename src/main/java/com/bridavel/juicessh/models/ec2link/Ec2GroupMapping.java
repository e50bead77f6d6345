package com.bridavel.juicessh.models.ec2link;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bridavel.juicessh.db.BaseModel;
import com.bridavel.juicessh.db.DAO;
import com.bridavel.juicessh.models.ConnectionGroup;

/**
 * Links an Ec2Mapping item to a connection group.
 */
@DatabaseTable(daoClass = DAO.class, tableName = "ec2groupmapping")
public class Ec2GroupMapping extends BaseModel<Ec2GroupMapping> {

    public Ec2GroupMapping() {
        super();
    }

    /**
     * The EC2 mapping entry this item belongs to
     */
    @DatabaseField(foreign = true, index = true)
    public Ec2Mapping mapping;

    /**
     * The connection group linked to the 'mapping' item
     */
    @DatabaseField(foreign = true, index = true)
    public ConnectionGroup group;

}
