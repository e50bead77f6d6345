package com.bridavel.juicessh.models.ec2link;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bridavel.Crypto;
import com.bridavel.juicessh.db.BaseModel;
import com.bridavel.juicessh.db.DAO;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * An AWS account (access key, secret and region) whose EC2 instances are imported as connections.
 * The key and secret are stored encrypted with the user's password.
 */
@DatabaseTable(daoClass = DAO.class, tableName = "ec2profile")
public class Ec2Profile extends BaseModel<Ec2Profile> {

    /**
     * The regions offered in the profile editor before the list is refreshed from AWS.
     */
    public static final String[] regions = {
            "ap-northeast-1", "ap-northeast-2", "ap-south-1", "ap-southeast-1", "ap-southeast-2",
            "ca-central-1", "eu-central-1", "eu-north-1", "eu-west-1", "eu-west-2", "eu-west-3",
            "sa-east-1", "us-east-1", "us-east-2", "us-west-1", "us-west-2"};

    public Ec2Profile() {
        super();
    }

    @DatabaseField
    public String name;

    /**
     * The encrypted AWS access key id
     */
    @DatabaseField
    public String key;

    /**
     * The encrypted AWS secret access key
     */
    @DatabaseField
    public String secret;

    @DatabaseField
    public String region;

    @DatabaseField(index = true)
    public boolean isEnabled = true;

    /**
     * Why the profile was disabled after a failed sync, or null
     */
    @DatabaseField
    public String disabledReason;

    /**
     * Time of the last successful sync, in seconds since the epoch (0 = never)
     */
    @DatabaseField
    public long lastSyncTime;

    /**
     * Number of instances imported by the last successful sync
     */
    @DatabaseField
    public int lastSyncItemCount;

    public static List<Ec2Profile> getAll(Context c) {
        try {
            DAO<Ec2Profile, UUID> dao = DB.createDao(Ec2Profile.class, c);
            return dao.queryForAll();
        } catch (SQLException e) {
            return new ArrayList<Ec2Profile>();
        }
    }

    /**
     * Re-encrypts every profile's key and secret from the current user password to newPassword;
     * call it before the new password is stored. A profile that fails to decrypt is left as it is.
     */
    public static void reencryptAll(String newPassword, Context c) {
        for (Ec2Profile profile : getAll(c)) {
            try {
                if (profile.key != null && profile.key.length() > 0)
                    profile.key = Crypto.encrypt(Crypto.decrypt(profile.key, User.getPassword(c)), newPassword);
                if (profile.secret != null && profile.secret.length() > 0)
                    profile.secret = Crypto.encrypt(Crypto.decrypt(profile.secret, User.getPassword(c)), newPassword);
                DB.createDao(Ec2Profile.class, c).updateAndStamp(profile);
            } catch (Crypto.CryptoException | SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public String toString() {
        return name;
    }
}
