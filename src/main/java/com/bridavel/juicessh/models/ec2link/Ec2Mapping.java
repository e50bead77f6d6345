package com.bridavel.juicessh.models.ec2link;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bridavel.juicessh.db.BaseModel;
import com.bridavel.juicessh.db.DAO;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.Identity;

/**
 * A 'mapping' item that defines the relationship between the EC2 profile and its settings and the defaults selected
 * when importing the connections into JuiceSSH.
 */
@SuppressWarnings("unused")
@DatabaseTable(daoClass = DAO.class, tableName = "ec2mapping")
public class Ec2Mapping extends BaseModel<Ec2Mapping> {


    public Ec2Mapping() {
        super();
    }

    /**
     * The profile that is used to query the AWS servers
     */
    @DatabaseField(foreign = true, index = true)
    public Ec2Profile profile;

    /**
     * The default identity that imported connections will use
     */
    @DatabaseField(foreign = true, index = true)
    public Identity defaultIdentity;

    /**
     * The connection type that imported connections will inherit by default
     */
    @DatabaseField(index = true)
    public int defaultType = 0;

    /**
     * The default connection that imported connections will be connected via.
     */
    @DatabaseField(foreign = true, index = true)
    public Connection defaultConnectVia;

    /**
     * Whether imported connections will connect to the public EC2 hostname or the private IP address by default
     */
    @DatabaseField
    public boolean privateIps = false;

    /**
     * The port that imported connections will use
     */
    @DatabaseField
    public int defaultPort = 22;
}
