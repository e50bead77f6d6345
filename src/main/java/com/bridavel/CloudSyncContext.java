/*
 * Collects the models a cloud sync created, updated, deleted or left unchanged, and turns them
 * into notifications. Callers pass each outcome to recordChange, which files it into one of four
 * public lists. For a membership that another user has just accepted, recordChange also starts a
 * background notice. processChanges then groups the encrypted items by the user who last changed
 * them and counts the session user's own creates and updates for a single sync notification. It
 * hands every other user's group to a background thread that posts one notification per user and
 * mode. Nothing here clears the lists, so calling processChanges again re-counts items recorded
 * earlier.
 */
package com.bridavel;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bridavel.juicessh.activities.MainActivity;
import com.bridavel.juicessh.activities.TeamShareActivity;
import com.bridavel.juicessh.db.BaseModel;
import com.bridavel.juicessh.models.Config;
import com.bridavel.juicessh.models.TeamMembership;
import com.bridavel.juicessh.models.User;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CloudSyncContext {
    /**
     * Per-outcome buckets filled by recordChange. The created and updated lists hold the new
     * model, while the deleted and unchanged lists hold the old one, so callers must supply the
     * side that is read for their mode.
     */
    public ArrayList<BaseModel<?>> createdItems = new ArrayList<>();
    public ArrayList<BaseModel<?>> updatedItems = new ArrayList<>();
    public ArrayList<BaseModel<?>> deletedItems = new ArrayList<>();
    public ArrayList<BaseModel<?>> unchangedItems = new ArrayList<>();

    /**
     * Fetched once from the given context in the constructor and used by showSyncNotification;
     * showTeamNotifications gets its own manager from the application context.
     */
    public NotificationManager notificationManager;

    public Context context;
    /**
     * The session user. recordChange compares member ids against it, processChanges separates its
     * entries from other users', and groupByUser credits it with items whose updater cannot be
     * resolved.
     */
    public User user;

    public CloudSyncContext(User user, Context context){
        this.context = context;
        this.user = user;
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The four outcomes recordChange files into; the same values become the inner keys of the
     * per-user map that groupByUser builds.
     */
    public enum SyncMode {
        MODE_CREATED,
        MODE_UPDATED,
        MODE_DELETED,
        MODE_UNCHANGED
    }

    /**
     * Files one model into the list for its mode. MODE_CREATED and MODE_UPDATED store newModel;
     * MODE_DELETED and MODE_UNCHANGED store oldModel.
     */
    public <T> void recordChange(SyncMode mode, BaseModel<?> oldModel, BaseModel<?> newModel){
        switch(mode){
            case MODE_CREATED:
                createdItems.add(newModel);
                break;

            case MODE_UPDATED:
                updatedItems.add(newModel);

                //check if a team membership was just accepted
                if(newModel.getClass().getName().equals("com.bridavel.juicessh.models.TeamMembership") &&
                        oldModel != null && newModel != null) {
                    // Reached only when newModel's runtime class is exactly TeamMembership and an
                    // old copy exists, so both casts hold.
                    TeamMembership oldMembership = (TeamMembership) oldModel;
                    TeamMembership newMembership = (TeamMembership) newModel;

                    if(newMembership.user != null) {
                        // Ids are compared as strings, so a membership belonging to the session
                        // user never triggers a notice. Only a change of accepted from false to
                        // true does: old accepted=false with new accepted=true starts the thread,
                        // and any other pair does not.
                        if(!newMembership.user.id.toString().equals(user.id.toString())) {
                            if(!oldMembership.accepted && newMembership.accepted) {
                                // Off the main thread, where Picasso may load the avatar.
                                new Thread(() -> newMembership.notifyNewMember(user, context)).start();
                            }
                        }
                    }
                }
                break;

            case MODE_DELETED:
                deletedItems.add(oldModel);
                break;

            case MODE_UNCHANGED:
                unchangedItems.add(oldModel);
                break;
        }
    }

    /**
     * Posts one auto-cancelling notification that opens MainActivity. It does so only when the
     * count is at least 1 and the notifications:enabled setting parses as true;
     * Boolean.parseBoolean turns a missing or any other value into false, so a count of 0 or a
     * disabled setting posts nothing.
     */
    public void showSyncNotification(int numChanges) {
        if(numChanges >= 1) {
            boolean enableNotifications = Boolean.parseBoolean(Config.getValue("notifications:enabled", context));

            if (enableNotifications) {
                Intent bIntent = new Intent(context, MainActivity.class);
                PendingIntent pending = PendingIntent.getActivity(context, 0, bIntent, 0);

                // The title joins two string resources with a colon; the body is a format resource
                // filled with the change count.
                String title = context.getString(2131820598) + ": " + context.getString(2131820656);
                String content = String.format(context.getString(2131821431), numChanges);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setSmallIcon(2131230927);
                builder.setContentTitle(title);
                builder.setContentText(content);
                builder.setWhen(System.currentTimeMillis());
                builder.setOngoing(false);
                builder.setAutoCancel(true);
                builder.setContentIntent(pending);

                // The id comes from NotificationTracker for the cloud-sync type rather than from
                // the count or the user.
                notificationManager.notify(NotificationTracker.getNotificationId(NotificationTracker.NotificationType.NOTIFICATION_CLOUDSYNC_RESTORED), builder.build());
            }
        }
    }

    /**
     * Posts one notification per user and per created, updated or deleted mode; for example, a
     * user with 3 updates and 1 delete gets two notices. Nothing is posted while last:cloudsync is
     * below 1, and Long.parseLong throws on a missing or non-numeric value. Picasso's get() blocks
     * while loading, which is why processChanges calls this on its own thread.
     */
    public void showTeamNotifications(HashMap<User, HashMap<SyncMode, ArrayList<BaseModel<?>>>> modelMap){
        long lastCloudSync = Long.parseLong(Config.getValue("last:cloudsync", context));
        boolean enableNotifications = Boolean.parseBoolean(Config.getValue("notifications:enabled", context));

        if(lastCloudSync >= 1 && enableNotifications) {
            for (User user : modelMap.keySet()) {
                for (SyncMode mode : modelMap.get(user).keySet()) {
                    String content = null;
                    NotificationTracker.NotificationType type = null;
                    switch(mode){
                        case MODE_CREATED:
                            content = "%1$s created %2$d item(s)";
                            type = NotificationTracker.NotificationType.NOTIFICATION_TEAM_CREATES;
                            break;

                        case MODE_UPDATED:
                            content = "%1$s updated %2$d item(s)";
                            type = NotificationTracker.NotificationType.NOTIFICATION_TEAM_UPDATES;
                            break;

                        case MODE_DELETED:
                            content = "%1$s deleted %2$d item(s)";
                            type = NotificationTracker.NotificationType.NOTIFICATION_TEAM_DELETES;
                            break;

                        case MODE_UNCHANGED:
                            // Unchanged items never produce a notice. The other three cases set
                            // both content and type, so neither reaches the format call below as
                            // null.
                            continue;

                    }

                    Intent bIntent = new Intent(context.getApplicationContext(), TeamShareActivity.class);

                    PendingIntent pending = PendingIntent.getActivity(context.getApplicationContext(), 0, bIntent, 0);

                    String title = context.getString(2131820598) + ": " + context.getString(2131821512);
                    // %1$s takes the user's name and %2$d the size of that mode's list, giving for
                    // example "<name> updated 2 item(s)".
                    String message = String.format(content, user.name, modelMap.get(user).get(mode).size());

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
                    builder.setSmallIcon(2131230927);
                    builder.setContentTitle(title);
                    builder.setContentText(message);
                    builder.setWhen(System.currentTimeMillis());
                    builder.setOngoing(false);
                    builder.setAutoCancel(true);
                    builder.setContentIntent(pending);
                    builder.setColor(ContextCompat.getColor(context, 2131099672));

                    // A user with no picture keeps the default small icon. Otherwise the avatar is
                    // fetched synchronously, passed through CircleTransform and set as the large
                    // icon; a load failure falls through to the catch below.
                    try {
                        if (user.picture == null) {
                            builder.setSmallIcon(2131230927);
                        } else {
                            RequestCreator imageRequest = Picasso.with(context).load(user.picture);
                            imageRequest.transform(new CircleTransform());

                            Bitmap b = imageRequest.get();
                            builder.setLargeIcon(b);
                        }
                    } catch (IOException | IllegalStateException e) {
                        // If the picture fails to load (or cannot be loaded on the main thread), the
                        // notification still goes out, without a large icon.
                        builder.setSmallIcon(2131230927);
                    }

                    // BigTextStyle attaches to the builder so the full message shows when
                    // expanded, and build() on the style returns the builder's notification.
                    NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle(builder);
                    bigStyle.setBigContentTitle(title);
                    bigStyle.bigText(message);

                    NotificationManager manager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    // The id is derived from both the user's id and the mode's notification type.
                    manager.notify(NotificationTracker.getNotificationIdForUuid(user.id, type), bigStyle.build());
                }
            }
        }
    }

    /**
     * Builds the per-user map from all four lists and logs it. It then sums the session user's
     * created and updated counts and removes that user's entry, so only other users' groups reach
     * showTeamNotifications. The unchanged list is grouped first, which decides which User object
     * becomes each group's key.
     */
    public void processChanges(){
        HashMap<User, HashMap<SyncMode, ArrayList<BaseModel<?>>>> modelMap = new HashMap<>();

        modelMap = groupByUser(unchangedItems, SyncMode.MODE_UNCHANGED, user, modelMap);
        modelMap = groupByUser(createdItems, SyncMode.MODE_CREATED, user, modelMap);
        modelMap = groupByUser(updatedItems, SyncMode.MODE_UPDATED, user, modelMap);
        modelMap = groupByUser(deletedItems, SyncMode.MODE_DELETED, user, modelMap);

        for(User user : modelMap.keySet()) {
            Logger.debug("CloudSyncPostProcessor", user.name + " <" + user.email + ">:");

            for (SyncMode mode : modelMap.get(user).keySet()) {
                Logger.debug("CloudSyncPostProcessor", "   - " + mode.toString());

                for (BaseModel<?> model : modelMap.get(user).get(mode)) {
                    Logger.debug("CloudSyncPostProcessor", "      - " + model.id + " / " + model.getClass().getName());
                }
            }
        }

        // The session user's deletes are not counted. Example: 2 created, 1 updated and 4 deleted
        // give numChanges = 3.
        int numChanges = 0;
        Iterator<User> it = modelMap.keySet().iterator();
        while(it.hasNext()) {
            User u = it.next();

            if(!u.id.toString().equals(user.id.toString())) {
                continue;
            }

            if(modelMap.get(u).containsKey(SyncMode.MODE_CREATED)){
                numChanges += modelMap.get(u).get(SyncMode.MODE_CREATED).size();
            }
            if(modelMap.get(u).containsKey(SyncMode.MODE_UPDATED)){
                numChanges += modelMap.get(u).get(SyncMode.MODE_UPDATED).size();
            }

            // Removing through the iterator avoids the ConcurrentModificationException that
            // modelMap.remove would raise during this loop.
            it.remove();
        }

        showSyncNotification(numChanges);
        // Off the main thread, where Picasso may load the avatars.
        final HashMap<User, HashMap<SyncMode, ArrayList<BaseModel<?>>>> teamChanges = modelMap;
        // The lambda needs an effectively final variable, and modelMap is reassigned above, so the
        // map is captured through the final alias.
        new Thread(() -> showTeamNotifications(teamChanges)).start();
    }

    /**
     * Adds each encrypted model to map[updater][mode] and returns the same map it was given.
     * Groups are matched by id string rather than User equality, so two User objects with the same
     * id share one group.
     */
    public HashMap<User, HashMap<SyncMode, ArrayList<BaseModel<?>>>> groupByUser(ArrayList<BaseModel<?>> models, SyncMode mode, User matchUser, HashMap<User, HashMap<SyncMode, ArrayList<BaseModel<?>>>> map){
        for(BaseModel<?> model : models){

            //Skip unencrypted items, only want encrypted ones
            if(!model.isEncrypted){
                continue;
            }

            // An item with no updater, or one whose reload returns null, is credited to matchUser;
            // this overwrites the model's own lastUpdatedBy field.
            if(model.lastUpdatedBy == null || model.lastUpdatedBy.reload() == null){
                model.lastUpdatedBy = matchUser;
            }

            //find group for lastUpdated user
            User group = null;
            // The scan does not stop at the first match, so if several keys share an id the last
            // one seen wins. New keys are added only when no match is found.
            for(User existingGroup : map.keySet()){
                if(existingGroup.id.toString().equals(model.lastUpdatedBy.id.toString())){
                    group = existingGroup;
                }
            }

            if(group == null){
                group = model.lastUpdatedBy;
                map.put(group, new HashMap<SyncMode, ArrayList<BaseModel<?>>>());
            }

            if(!map.get(group).containsKey(mode)) {
                map.get(group).put(mode, new ArrayList<BaseModel<?>>());
            }
            // contains relies on the model's equals, so a model recorded twice under one mode is
            // listed once.
            if(!map.get(group).get(mode).contains(model)) {
                map.get(group).get(mode).add(model);
            }
        }

        return map;
    }
}
