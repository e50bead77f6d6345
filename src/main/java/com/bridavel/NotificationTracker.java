/*
 * Hands out stable integer notification IDs, one per notification type under a key UUID, all drawn
 * from a single counter held by a lazily created shared instance. getNotificationId() uses a
 * random session UUID made when the instance is created, while getNotificationIdForUuid() takes a
 * caller-supplied UUID. Both store into the same nested map, so every new UUID and type pair gets
 * the next counter value and repeated calls return the stored one.
 */
package com.bridavel;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class NotificationTracker
{
	public enum NotificationType
	{
		NOTIFICATION_TEST,
		NOTIFICATION_CLOUDSYNC_RESTORED,
		NOTIFICATION_CLOUDSYNC_UPDATED,
		NOTIFICATION_CLOUDSYNC_PASSWORD_INCORRECT,
		NOTIFICATION_NEW_TEAM_MEMBER,
		NOTIFICATION_TEAM_INVITE,
		NOTIFICATION_TEAM_UPDATES,
		NOTIFICATION_TEAM_CREATES,
		NOTIFICATION_TEAM_DELETES,
		NOTIFICATION_TEAM_UNCHANGED,
		NOTIFICATION_EC2_PROFILE_DISABLED,
		NOTIFICATION_SFTP_TRANSFER
	}

	public static NotificationTracker instance;

	/**
	 * The outer key is a UUID and the inner map fixes the ID for each type under it; nothing here
	 * removes entries.
	 */
	public HashMap<UUID, HashMap<NotificationType, Integer>> notificationIds;
	public UUID sessionId;
	public AtomicInteger idCounter;

	public static int getNotificationId(NotificationType type)
	{
		final NotificationTracker tracker = getInstance();

		if (!tracker.notificationIds.containsKey(tracker.sessionId))
		{
			Logger.debug("NotificationTracker", "Creating a first time notification for: " + type.toString());
			tracker.notificationIds.put(tracker.sessionId, new HashMap<NotificationType, Integer>());
		}

		if (!tracker.notificationIds.get(tracker.sessionId).containsKey(type))
		{
			// The counter starts at 0 and is incremented before use, so the first ID is 1; for
			// example, TEST, then SFTP, then TEST again yields 1, 2, 1.
			tracker.notificationIds.get(tracker.sessionId).put(type, tracker.idCounter.incrementAndGet());
		}

		int id = tracker.notificationIds.get(tracker.sessionId).get(type);

		Logger.debug("NotificationTracker", String.format("Got ID:%d for notification %s", id, type.toString()));

		return id;
	}

	public static int getNotificationIdForUuid(UUID uuid, NotificationType type)
	{
		final NotificationTracker tracker = getInstance();

		if (tracker.notificationIds.containsKey(uuid))
		{
			if (tracker.notificationIds.get(uuid).containsKey(type))
			{
				int id = tracker.notificationIds.get(uuid).get(type);
				Logger.debug("NotificationTracker", String.format("Returning a previously generated ID:%d for %s / %s", id, uuid.toString(), type.toString()));
				return id;
			}
			else
			{
				// A known UUID with a new type takes the next counter value, so IDs stay distinct
				// across all UUIDs.
				tracker.notificationIds.get(uuid).put(type, tracker.idCounter.incrementAndGet());
				int id = tracker.notificationIds.get(uuid).get(type);
				Logger.debug("NotificationTracker", String.format("Returning a new id for previously UUID but different type ID:%d for %s / %s", id, uuid.toString(), type.toString()));
				return id;
			}
		}

		tracker.notificationIds.put(uuid, new HashMap<NotificationType, Integer>());
		tracker.notificationIds.get(uuid).put(type, tracker.idCounter.incrementAndGet());
		int id = tracker.notificationIds.get(uuid).get(type);
		Logger.debug("NotificationTracker", String.format("Returning a new id for a UUID we haven't seen before ID:%d", id));
		return id;
	}

	public static NotificationTracker getInstance()
	{
		if (instance != null)
		{
			return instance;
		}

		// The counter, the map and the session UUID are set up once here, so session IDs stay the
		// same for as long as this instance is used.
		instance = new NotificationTracker();
		instance.idCounter = new AtomicInteger();
		instance.notificationIds = new HashMap<UUID, HashMap<NotificationType, Integer>>();
		instance.sessionId = UUID.randomUUID();

		return instance;
	}
}
