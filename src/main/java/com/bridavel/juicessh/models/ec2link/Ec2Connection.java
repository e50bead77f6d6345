package com.bridavel.juicessh.models.ec2link;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bridavel.juicessh.db.DAO;
import com.bridavel.juicessh.models.Connection;

/**
 * A connection model for EC2 connections which also contain an EC2 instance ID.
 */
@SuppressWarnings("unused")
@DatabaseTable(daoClass = DAO.class, tableName = "ec2connection")
public class Ec2Connection extends Connection {

    public Ec2Connection() {
        super();
    }

    public Ec2Connection(String instanceId, String nickname, String hostname, int portForward, Connection connectVia) {
        super();

        this.instanceId = instanceId;
        this.nickname = nickname;
        this.address = hostname;
        this.port = portForward;
        this.via = connectVia;

    }

    /**
     * The Ec2Mapping item used to generate this connection
     */
    @DatabaseField(foreign = true, index = true)
    public Ec2Mapping mapping;

    /**
     * The EC2 instance ID of this connection
     */
    @DatabaseField
    public String instanceId;

}
