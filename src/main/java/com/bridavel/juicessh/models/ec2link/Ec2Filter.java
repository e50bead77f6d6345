package com.bridavel.juicessh.models.ec2link;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bridavel.juicessh.db.BaseModel;
import com.bridavel.juicessh.db.DAO;

/**
 * The filters used to filter which EC2 instances are imported into JuiceSSH.
 */
@DatabaseTable(daoClass = DAO.class, tableName = "ec2filter")
public class Ec2Filter extends BaseModel<Ec2Filter> {

    public static final String FILTERTYPE_SECURITY_GROUP = "Security Group";
    public static final String FILTERTYPE_TAG_VALUE = "Tag Value";
    public static final String FILTERTYPE_INSTANCE_TYPE = "Instance Type";

    public static final String[] filters = {FILTERTYPE_SECURITY_GROUP, FILTERTYPE_TAG_VALUE, FILTERTYPE_INSTANCE_TYPE};

    public Ec2Filter() {
        super();
    }

    public Ec2Filter(Ec2Mapping mapping, String key, String pattern) {
        this.mapping = mapping;
        this.key = key;
        this.pattern = pattern;
    }

    /**
     * The Ec2Mapping this filter belongs to
     */
    @DatabaseField(foreign = true, index = true)
    public Ec2Mapping mapping;

    /**
     * The key to use when filtering
     */
    @DatabaseField
    public String key;

    /**
     * The pattern to compare field values with
     */
    @DatabaseField
    public String pattern;
}
