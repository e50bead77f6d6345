package com.bridavel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridavel.juicessh.connections.transports.ConnectionProvider;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.ConnectionCounter;
import com.bridavel.juicessh.models.PortForward;

/**
 * Receives the chain state broadcasts ("com.bridavel.juicessh.connection.state"); its static
 * methods record a launched chain and send those broadcasts.
 */
public abstract class ChainLauncher extends BroadcastReceiver {

	public static final String ACTION_STATE = "com.bridavel.juicessh.connection.state";

	/**
	 * A chain has been built: count a saved connection as used and announce a connected port
	 * forward.
	 */
	public static void launch(FragmentActivity activity, Connection connection, ConnectionProvider provider, int mode) {
		if (connection != null && !(provider instanceof PortForward)
				&& Connection.getDisplayNameById(activity, String.valueOf(connection.getId())) != null)
			ConnectionCounter.incrementCounter(connection, activity);
		if (provider instanceof PortForward)
			updateStatus(activity, null, (PortForward) provider, ConnectionSession.STATE_CONNECTED);
	}

	public static void updateStatus(Context context, ConnectionSession session, PortForward portForward, int status) {
		Intent intent = new Intent(ACTION_STATE);
		intent.putExtra("state", status);
		intent.putExtra("portforward_id", portForward.getId());
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public abstract void onReceive(Context context, Intent intent);
}
