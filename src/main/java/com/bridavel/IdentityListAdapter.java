/*
 * Feeds a list view of identities loaded from the database, showing each identity's text and a
 * subtitle that counts its linked connections. notifyDataSetInvalidated clears the list and then
 * reloads and sorts it on a worker thread. populateSubtitles then computes subtitles on another
 * thread and posts notifyDataSetChanged to the main thread 200 ms later. The getters, getView and
 * both workers hold lock while touching identities or subtitles, so the UI waits while a
 * background load holds it.
 */
package com.bridavel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.ConnectionIdentity;
import com.bridavel.juicessh.models.Identity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class IdentityListAdapter extends BaseAdapter implements ListAdapter {
    public Context context;
    public View inflatedView;
    /**
     * Replaced by the DAO's query result each time notifyDataSetInvalidated reloads.
     */
    public List<Identity> identities = Collections.emptyList();
    /**
     * Keyed by Identity, so lookups rely on Identity's equals and hashCode. Entries are only
     * overwritten, never removed.
     */
    public HashMap<Identity, String> subtitles = new HashMap<>();
    public final Object lock = new Object();
    public int layoutResId;

    public IdentityListAdapter(Context c, int layoutResId) {
        this.context = c;
        this.layoutResId = layoutResId;
    }

    @Override
    public Identity getItem(int pos) {
        Identity identity;
        synchronized (this.lock) {
            identity = this.identities.get(pos);
        }
        return identity;
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the id, so an id refers to a different identity after a reload
        // that changes order.
        return pos;
    }

    public View getInflatedView() {
        // Inflates layoutResId with no parent only on the first call and returns the same view
        // afterwards.
        if (this.inflatedView == null) {
            this.inflatedView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(this.layoutResId, null, false);
        }
        return this.inflatedView;
    }

    @Override
    public int getCount() {
        int size;
        synchronized (this.lock) {
            size = this.identities.size();
        }
        return size;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A view is inflated only when none is recycled. Its two TextViews are cached in the tag
        // so that later rebinds skip findViewById.
        if (convertView == null) {
            convertView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.list_view_identity, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.text_name);
            holder.subtitle = (TextView) convertView.findViewById(R.id.text_status);
            convertView.setTag(holder);
        }
        synchronized (this.lock) {
            Identity identity = this.identities.get(position);
            if (identity != null) {
                ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.title.setText(identity.toString());
                String statusText = this.subtitles.get(identity);
                // Uses an empty subtitle until populateSubtitles has stored one, so a recycled row
                // does not keep the previous row's status.
                if (statusText != null) {
                    holder.subtitle.setText(statusText);
                } else {
                    holder.subtitle.setText("");
                }
            }
        }
        return convertView;
    }

    public void populateSubtitles() {
        // Bound to the main looper because notifyDataSetChanged must run on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The lock is held across every database query in the loop, so getView and
                // getCount block until all subtitles are computed.
                synchronized (IdentityListAdapter.this.lock) {
                    for (Identity identity : IdentityListAdapter.this.identities) {
                        List<ConnectionIdentity> connectionIdentities;
                        try {
                            connectionIdentities = DB.createDao(ConnectionIdentity.class, IdentityListAdapter.this.context).queryForEq("identity_id", identity);
                        } catch (SQLException e) {
                            // A failed query counts as zero connections rather than aborting the
                            // loop.
                            connectionIdentities = new ArrayList<>();
                        }
                        int connections = 0;
                        // Links whose connection no longer resolves are not counted
                        for (ConnectionIdentity connectionIdentity : connectionIdentities) {
                            // Touching the connection's id throws NullPointerException when the
                            // link has no connection or id, so that link is skipped.
                            try {
                                connectionIdentity.connection.getId().toString();
                                connections++;
                            } catch (NullPointerException e2) {
                            }
                        }
                        // For example, 0 keeps the no-connections text, 1 gives the prefix + " 1 "
                        // + the one-connection text, and 3 gives the prefix + " 3 " + the
                        // many-connections text.
                        String subtitle = IdentityListAdapter.this.context.getString(R.string.list_view_identity_subtitle_no_connections);
                        if (connections == 1) {
                            subtitle = IdentityListAdapter.this.context.getString(R.string.list_view_identity_subtitle) + " " + connections + " " + IdentityListAdapter.this.context.getString(R.string.list_view_identity_subtitle_one_connection);
                        } else if (connections > 1) {
                            subtitle = IdentityListAdapter.this.context.getString(R.string.list_view_identity_subtitle) + " " + connections + " " + IdentityListAdapter.this.context.getString(R.string.list_view_identity_subtitle_many_connections);
                        }
                        IdentityListAdapter.this.subtitles.put(identity, subtitle);
                    }
                }
                // Posted after the lock is released, so the refresh does not block on the worker.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        IdentityListAdapter.this.notifyDataSetChanged();
                    }
                }, 200);
            }
        }, "IdentityListAdapter.populateSubtitles").start();
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        synchronized (this.lock) {
            // Emptied at once so that rows drawn before the reload finishes show nothing stale.
            this.identities.clear();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (IdentityListAdapter.this.lock) {
                        IdentityListAdapter.this.identities = DB.createDao(Identity.class, IdentityListAdapter.this.context).queryForAll();
                        // Sorting needs Identity to be Comparable, which Collections.sort enforces
                        // at compile time. The order follows its compareTo.
                        Collections.sort(IdentityListAdapter.this.identities);
                    }
                } catch (SQLException e) {
                    Logger.error("IdentityListAdapter", "Could not fetch identity list from database");
                    e.printStackTrace();
                }
                // Runs even when the query failed, then recomputes subtitles for whatever list is
                // current.
                populateSubtitles();
            }
        }, "IdentityListAdapter.notifyDataSetInvalidated").start();
        // Called straight away, before the worker finishes, so the view redraws with the emptied
        // list. The later post from populateSubtitles shows the reloaded data.
        notifyDataSetChanged();
    }

    /**
     * Caches a row's two TextViews in the view's tag.
     */
    public static class ViewHolder {
        public TextView subtitle;
        public TextView title;
    }
}
