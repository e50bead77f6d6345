package com.bridavel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.models.ec2link.Ec2Profile;

import java.util.UUID;

public class Ec2SyncProgressReceiver extends BroadcastReceiver {

	public ListView listView;

	public Ec2SyncProgressReceiver(ListView listView) {
		this.listView = listView;
	}

	/**
	 * Send a broadcast to send a progress type
	 * @param ctx      context
	 * @param uuid     profile uuid to update
	 * @param progress progress type code
	 */
	public static void sendProgressBroadcast(Context ctx, UUID uuid, int progress) {
		Intent broadcast = new Intent("com.bridavel.juicessh.ec2sync.progress");
		broadcast.putExtra("type", progress);
		broadcast.putExtra("", uuid);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(broadcast);
	}

	/**
	 * Send a broadcast to send items processed count
	 * @param ctx            context
	 * @param uuid           profile uuid to update
	 * @param itemsProcessed number of items processed so far
	 */
	public static void sendItemsProcessedBroadcast(Context ctx, UUID uuid, int itemsProcessed) {
		Intent broadcast = new Intent("com.bridavel.juicessh.ec2sync.progress");
		broadcast.putExtra("type", 3);
		broadcast.putExtra("", uuid);
		broadcast.putExtra("items_processed", itemsProcessed);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(broadcast);
	}

	/**
	 * Send a broadcast to state connection count
	 * @param ctx             context
	 * @param uuid            profile uuid to update
	 * @param connectionCount number of connections
	 */
	public static void sendConnectionCountBroadcast(Context ctx, UUID uuid, int connectionCount) {
		Intent broadcast = new Intent("com.bridavel.juicessh.ec2sync.progress");
		broadcast.putExtra("type", 6);
		broadcast.putExtra("", uuid);
		broadcast.putExtra("connection_count", connectionCount);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(broadcast);
	}

	/**
	 * Send a broadcast to notify that the sync failed.
	 * @param ctx        context
	 * @param uuid       profile uuid to update
	 * @param failReason reason why the task failed (optional)
	 * @param isFatal    whether the failure is fatal
	 */
	public static void sendFailedBroadcast(Context ctx, UUID uuid, String failReason, boolean isFatal) {
		Intent broadcast = new Intent("com.bridavel.juicessh.ec2sync.progress");
		if(isFatal) {
			broadcast.putExtra("type", 8);
		} else {
			broadcast.putExtra("type", 7);
		}
		broadcast.putExtra("", uuid);
		broadcast.putExtra("failReason", failReason);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(broadcast);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Bundle bundle = intent.getExtras();

			int progress = bundle.getInt("type");
			UUID uuid = (UUID) bundle.get("");

			View row = null;
			for(int i = 0; i < listView.getChildCount(); i++) {
				View v = listView.getChildAt(i);
				Ec2Profile p = (Ec2Profile) listView.getAdapter().getItem(listView.getFirstVisiblePosition() + i);
				if(p.id.equals(uuid)) {
					row = v;
					break;
				}
			}

			if(row == null)
				return;

			TextView tv = (TextView) row.findViewById(R.id.list_item_status);
			// Type codes: 3 = items processed, 6 = done, 7 = non-fatal failure, 8 = fatal failure
			switch(progress) {
				case 1:
					tv.setText(context.getString(R.string.ec2_scheduled_sync));
					break;
				case 2:
					tv.setText(context.getString(R.string.ec2_syncing_sync));
					break;
				case 3:
					int processed = bundle.getInt("items_processed");
					if(processed == 0) {
						tv.setText(context.getString(R.string.ec2_processing_sync));
					} else {
						tv.setText(context.getString(R.string.ec2_processing_sync) + processed);
					}
					break;
				case 4:
					tv.setText(context.getString(2131821181));
					break;
				case 5:
					tv.setText(context.getString(2131820647));
					break;
				case 6:
					long timestamp = System.currentTimeMillis();
					String date = DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_DATE);
					String time = DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_TIME);
					try {
						int connectionCount = bundle.getInt("connection_count");
						if(connectionCount != 1) {
							tv.setText(String.format(context.getString(R.string.ec2_synced_connections), connectionCount, date, time));
						} else {
							tv.setText(String.format(context.getString(R.string.ec2_synced_connection), connectionCount, date, time));
						}
					} catch(NullPointerException e) {
						tv.setText(String.format(context.getString(R.string.ec2_synced_time), date, time));
					}
					break;
				case 7:
					String reason = "";
					try {
						reason = bundle.getString("failReason");
					} catch(NullPointerException e) { }
					tv.setText(String.format(context.getString(R.string.ec2_failed_sync), reason));
					break;
				case 8:
					String sync_failed__label = context.getString(R.string.ec2_sync_failed__label);
					try {
						String failReason = bundle.getString("failReason");
						sync_failed__label += ": " + failReason;
					} catch(NullPointerException e) { }
					tv.setText(sync_failed__label);
					break;
			}
		} catch(NullPointerException e) {
			/* Some of the elements were null, nothing is updated */
		}
	}
}
