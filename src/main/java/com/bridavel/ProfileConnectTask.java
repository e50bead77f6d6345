/*
 * Syncs one EC2 profile into local connections. It decrypts the profile's keys with the user
 * password and reads all instances page by page. Each instance that is not terminated is then
 * matched against the profile's mappings in query order. A match creates or updates an
 * Ec2Connection keyed by instance id, sets the mapping's default identity and aligns its group
 * memberships with the mapping's groups. Duplicate or leftover connections are deleted. run sends
 * progress 1, 2, 4 and 5, then a running item count, and ends with taskFinished or
 * handleProfileError.
 */
package com.bridavel;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.GroupIdentifier;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.Tag;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.db.DAO;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.ConnectionCounter;
import com.bridavel.juicessh.models.ConnectionGroupMembership;
import com.bridavel.juicessh.models.ConnectionIdentity;
import com.bridavel.juicessh.models.Identity;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.models.ec2link.Ec2Connection;
import com.bridavel.juicessh.models.ec2link.Ec2Filter;
import com.bridavel.juicessh.models.ec2link.Ec2GroupMapping;
import com.bridavel.juicessh.models.ec2link.Ec2Mapping;
import com.bridavel.juicessh.models.ec2link.Ec2Profile;
import com.bridavel.juicessh.services.Ec2Link;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Imports the EC2 instances of one profile as connections. Every instance that matches one of the
 * profile's mappings becomes (or updates) an Ec2Connection; connections of instances that are gone
 * or no longer match are deleted. Runs on its own thread and always counts itself out of the
 * tracker, through handleProfileError when the profile cannot be read from AWS.
 */
public class ProfileConnectTask implements Runnable {

    public static final String TAG = "ProfileConnectTask";

    /**
     * A failure that disables the profile; the message is shown to the user.
     */
    public static class ConnectionException extends Exception {
        public ConnectionException(String message) {
            super(message);
        }
    }

    public final Context context;
    public final Ec2Profile profile;
    public final Ec2Link.TaskTracker taskTracker;

    public ProfileConnectTask(Context context, Ec2Profile profile, Ec2Link.TaskTracker taskTracker) {
        this.context = context;
        this.profile = profile;
        this.taskTracker = taskTracker;
    }

    @Override
    public void run() {
        try {
            Ec2SyncProgressReceiver.sendProgressBroadcast(context, profile.id, 1);
            int count = sync();
            Ec2SyncProgressReceiver.sendConnectionCountBroadcast(context, profile.id, count);
            // taskFinished is reached only on success here; a ConnectionException goes to
            // handleProfileError instead.
            taskTracker.taskFinished();
        } catch (ConnectionException e) {
            // Bad credentials and every AWS client or service error end up here, with their
            // message.
            taskTracker.handleProfileError(e, profile);
        } catch (SQLException e) {
            // A local database failure is not the profile's fault, so it stays enabled.
            Logger.error(TAG, "EC2 import failed: " + e.getMessage());
            Ec2SyncProgressReceiver.sendFailedBroadcast(context, profile.id, e.getMessage(), false);
            taskTracker.taskFinished();
        }
    }

    /**
     * Returns the number of connections the profile now has.
     */
    public int sync() throws ConnectionException, SQLException {
        Ec2SyncProgressReceiver.sendProgressBroadcast(context, profile.id, 2);

        String accessKey, secretKey;
        try {
            // Both keys use the same user password; a CryptoException, a NullPointerException or a
            // null result all lead to the invalid-credentials error below.
            accessKey = Crypto.decrypt(profile.key, User.getPassword(context));
            secretKey = Crypto.decrypt(profile.secret, User.getPassword(context));
        } catch (Crypto.CryptoException | NullPointerException e) {
            accessKey = null;
            secretKey = null;
        }
        if (accessKey == null || secretKey == null)
            throw new ConnectionException(context.getString(R.string.ec2region_refresh_error_access_credentials_invalid));

        Ec2SyncProgressReceiver.sendProgressBroadcast(context, profile.id, 4);
        List<Instance> instances = new ArrayList<Instance>();
        try {
            AmazonEC2Client ec2 = new AmazonEC2Client(new BasicAWSCredentials(accessKey, secretKey));
            // The app.ec2.endpoint system property replaces the regional endpoint, with signing
            // still done for the profile's region. Otherwise region "eu-west-1" gives
            // "ec2.eu-west-1.amazonaws.com".
            String endpoint = System.getProperty("app.ec2.endpoint");
            if (endpoint != null) {
                ec2.setEndpoint(endpoint);
                ec2.setSignerRegionOverride(profile.region);
            } else {
                ec2.setEndpoint("ec2." + profile.region + ".amazonaws.com");
            }

            DescribeInstancesRequest request = new DescribeInstancesRequest();
            // Pages are fetched until the next token is null or empty; all instances are held in
            // memory before any database work.
            do {
                DescribeInstancesResult result = ec2.describeInstances(request);
                for (Reservation reservation : result.getReservations())
                    instances.addAll(reservation.getInstances());
                request.setNextToken(result.getNextToken());
            } while (request.getNextToken() != null && !request.getNextToken().isEmpty());
        } catch (AmazonClientException e) {
            // AmazonServiceException extends AmazonClientException, so service errors are
            // converted here too.
            throw new ConnectionException(e.getMessage());
        }

        Ec2SyncProgressReceiver.sendProgressBroadcast(context, profile.id, 5);

        DAO<Ec2Mapping, UUID> mappingDao = DB.createDao(Ec2Mapping.class, context);
        DAO<Ec2Filter, UUID> filterDao = DB.createDao(Ec2Filter.class, context);
        DAO<Ec2GroupMapping, UUID> groupMappingDao = DB.createDao(Ec2GroupMapping.class, context);
        DAO<Ec2Connection, UUID> connectionDao = DB.createDao(Ec2Connection.class, context);
        DAO<ConnectionGroupMembership, UUID> membershipDao = DB.createDao(ConnectionGroupMembership.class, context);

        // The order of this list decides which mapping wins when several match an instance.
        List<Ec2Mapping> mappings = mappingDao.queryForEq("profile_id", profile.id);

        // The profile's existing connections by instance id
        Map<String, Ec2Connection> existing = new HashMap<String, Ec2Connection>();
        for (Ec2Mapping m : mappings) {
            for (Ec2Connection c : connectionDao.queryForEq("mapping_id", m.id)) {
                // Two connections for one instance id keep the first one found and delete the
                // other.
                if (existing.containsKey(c.instanceId)) deleteConnection(c);
                else existing.put(c.instanceId, c);
            }
        }

        Set<String> seen = new HashSet<String>();
        int processed = 0;
        for (Instance instance : instances) {
            // Terminated instances are skipped, so the cleanup loop deletes their connections; an
            // instance with no state is still imported.
            if (instance.getState() != null && "terminated".equals(instance.getState().getName()))
                continue;

            // The first mapping whose filters the instance passes imports it
            Ec2Mapping mapping = null;
            for (Ec2Mapping m : mappings) {
                if (matches(instance, filterDao.queryForEq("mapping_id", m.id))) {
                    mapping = m;
                    break;
                }
            }
            // seen makes an instance id that is listed twice be imported only once.
            if (mapping == null || seen.contains(instance.getInstanceId())) continue;
            seen.add(instance.getInstanceId());

            String publicAddress = instance.getPublicDnsName();
            String privateAddress = instance.getPrivateIpAddress();
            String address = mapping.privateIps ? privateAddress : publicAddress;
            if (address == null || address.isEmpty())
                address = mapping.privateIps ? publicAddress : privateAddress;

            Ec2Connection connection = existing.get(instance.getInstanceId());
            if (connection == null) {
                // A new connection gets every default from the mapping.
                connection = new Ec2Connection(instance.getInstanceId(), getName(instance), address, mapping.defaultPort, mapping.defaultConnectVia);
                connection.type = mapping.defaultType;
                connection.mapping = mapping;
                connectionDao.createAndStamp(connection);
            } else {
                // Every sync overwrites these fields with the instance name and the mapping
                // defaults, so local edits to them do not last.
                connection.nickname = getName(instance);
                connection.address = address;
                connection.port = mapping.defaultPort;
                connection.via = mapping.defaultConnectVia;
                connection.type = mapping.defaultType;
                connection.mapping = mapping;
                connectionDao.updateAndStamp(connection);
            }

            Identity identity = ConnectionIdentity.getIdentityForConnection(connection, context);
            // A ConnectionIdentity is built only when the mapping has a default that differs from
            // the current identity; a null default leaves any identity alone.
            if (mapping.defaultIdentity != null && (identity == null || !identity.id.equals(mapping.defaultIdentity.id)))
                new ConnectionIdentity(connection, mapping.defaultIdentity, context);

            // Group memberships follow the mapping's groups
            Set<UUID> groups = new HashSet<UUID>();
            // groups starts as the mapping's group ids and ends as the ids that still need a
            // membership.
            for (Ec2GroupMapping groupMapping : groupMappingDao.queryForEq("mapping_id", mapping.id)) {
                if (groupMapping.group != null) groups.add(groupMapping.group.id);
            }
            for (ConnectionGroupMembership membership : membershipDao.queryForEq("connection_id", connection.id)) {
                // A membership is kept only if its group is still in groups, which removes that
                // id; any other membership is deleted. Example: mapping groups {A,B} and
                // memberships {B,C}: C is deleted and B is kept.
                if (membership.group == null || !groups.remove(membership.group.id)) membershipDao.delete(membership);
            }
            for (Ec2GroupMapping groupMapping : groupMappingDao.queryForEq("mapping_id", mapping.id)) {
                // Only ids still in groups get a membership, and each is removed as it is used, so
                // A from the example is created once even if two group mappings name it.
                if (groupMapping.group == null || !groups.remove(groupMapping.group.id)) continue;
                ConnectionGroupMembership membership = new ConnectionGroupMembership();
                membership.connection = connection;
                membership.group = groupMapping.group;
                membershipDao.createAndStamp(membership);
            }

            // Only imported instances advance this count; skipped ones do not.
            Ec2SyncProgressReceiver.sendItemsProcessedBroadcast(context, profile.id, ++processed);
        }

        // Instances that are gone (or no longer match) lose their connections
        for (Ec2Connection c : existing.values()) {
            // This deletes connections whose instance is gone, terminated or no longer matched by
            // any mapping.
            if (!seen.contains(c.instanceId)) deleteConnection(c);
        }

        // Stored in seconds, not milliseconds.
        profile.lastSyncTime = System.currentTimeMillis() / 1000;
        // seen holds each imported instance id once, so this equals the processed count.
        profile.lastSyncItemCount = seen.size();
        DB.createDao(Ec2Profile.class, context).update(profile);

        Logger.debug(TAG, "Imported " + seen.size() + " EC2 instances for profile " + profile.name);
        return seen.size();
    }

    /**
     * Filters with the same key are alternatives; filters with different keys must all match. A
     * mapping without filters takes every instance. Patterns use the AWS wildcards * and ?.
     */
    public static boolean matches(Instance instance, List<Ec2Filter> filters) {
        // Results are ORed per key and ANDed across keys. Example: filters tag=web*, tag=db* and
        // type=t2.* on an instance tagged "web1" of type "m5.large" give tag true and type false,
        // so the result is false. An empty filter list gives true.
        Map<String, Boolean> byKey = new HashMap<String, Boolean>();
        for (Ec2Filter filter : filters) {
            // A filter with a null key is ignored; a key valuesFor does not know yields no values
            // and so fails.
            if (filter.key == null) continue;
            boolean match = false;
            for (String value : valuesFor(instance, filter.key)) {
                if (value != null && value.matches(toRegex(filter.pattern))) {
                    match = true;
                    break;
                }
            }
            // A true result already recorded for this key stays true when a later filter with the
            // same key fails.
            byKey.put(filter.key, match || Boolean.TRUE.equals(byKey.get(filter.key)));
        }
        return !byKey.containsValue(false);
    }

    public static List<String> valuesFor(Instance instance, String key) {
        List<String> values = new ArrayList<String>();
        if (Ec2Filter.FILTERTYPE_SECURITY_GROUP.equals(key)) {
            // A security-group filter passes on either the group name or the group id.
            for (GroupIdentifier g : instance.getSecurityGroups()) {
                values.add(g.getGroupName());
                values.add(g.getGroupId());
            }
        } else if (Ec2Filter.FILTERTYPE_TAG_VALUE.equals(key)) {
            // Every tag's value is checked, whatever the tag key is.
            for (Tag t : instance.getTags()) values.add(t.getValue());
        } else if (Ec2Filter.FILTERTYPE_INSTANCE_TYPE.equals(key)) {
            values.add(instance.getInstanceType());
        }
        return values;
    }

    public static String toRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        // The split keeps each * and ? as its own piece. Example: "web*01" becomes "web", "*",
        // "01", which gives a quoted "web", then .*, then a quoted "01". String.matches needs the
        // whole value to match. A null pattern gives an empty regex, which matches only an empty
        // value.
        for (String part : (pattern == null ? "" : pattern).split("((?<=[*?])|(?=[*?]))")) {
            if (part.equals("*")) regex.append(".*");
            else if (part.equals("?")) regex.append(".");
            else if (!part.isEmpty()) regex.append(java.util.regex.Pattern.quote(part));
        }
        return regex.toString();
    }

    /**
     * The instance's "Name" tag, or its id when it has none.
     */
    public static String getName(Instance instance) {
        // The first non-empty "Name" tag wins; a missing or empty one falls back to the instance
        // id.
        for (Tag t : instance.getTags()) {
            if ("Name".equals(t.getKey()) && t.getValue() != null && !t.getValue().isEmpty())
                return t.getValue();
        }
        return instance.getInstanceId();
    }

    /**
     * Removes a connection with its memberships, counters and identity, as Ec2Link.cleanStaleRecords does.
     */
    public void deleteConnection(Ec2Connection connection) throws SQLException {
        // The dependent rows are removed before the connection row itself.
        DB.createDao(ConnectionGroupMembership.class, context).delete(DB.createDao(ConnectionGroupMembership.class, context).queryForEq("connection_id", connection.id));
        DB.createDao(ConnectionCounter.class, context).delete(DB.createDao(ConnectionCounter.class, context).queryForEq("connection_id", connection.id));
        DB.createDao(ConnectionIdentity.class, context).delete(DB.createDao(ConnectionIdentity.class, context).queryForEq("connection_id", connection.id));
        DB.createDao(Ec2Connection.class, context).delete(connection);
    }
}
