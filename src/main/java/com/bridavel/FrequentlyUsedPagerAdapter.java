/*
 * Pages the home screen's most used connections. The constructor and refresh() load one list of
 * counters, capped at rowsPerPage times MAX_PAGES. Each page is a ListView whose
 * FrequentlyUsedListAdapter reads its slice back through getCounters(page). A tap turns the
 * connection into a scheme URI and starts the terminal activity.
 */
package com.bridavel;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;

import com.bridavel.juicessh.activities.MainActivity;
import com.bridavel.juicessh.activities.TerminalEmulatorActivity;
import com.bridavel.juicessh.adapters.FrequentlyUsedListAdapter;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.ConnectionCounter;
import com.bridavel.juicessh.views.ListviewSafeViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the most used connections for the home screen, rowsPerPage rows a page; tapping a row
 * opens the terminal on that connection.
 */
public class FrequentlyUsedPagerAdapter extends PagerAdapter implements FrequentlyUsedListAdapter.FrequentlyUsedCounterProvider {

    public static final int MAX_PAGES = 3;
    public static final int ROW_HEIGHT_DP = 56;

    public final MainActivity activity;
    public final ListviewSafeViewPager pager;
    public final int rowsPerPage;
    public List<ConnectionCounter> counters = new ArrayList<ConnectionCounter>();

    public FrequentlyUsedPagerAdapter(MainActivity activity, ListviewSafeViewPager pager, int rowsPerPage) {
        this.activity = activity;
        this.pager = pager;
        this.rowsPerPage = rowsPerPage;
        // The cast makes the product a long; with rowsPerPage 4 the limit is 12 counters, enough
        // for three full pages.
        this.counters = ConnectionCounter.getTopConnections(activity, (long) rowsPerPage * MAX_PAGES);
    }

    /**
     * Reads the counters again and rebuilds every page.
     */
    public void refresh() {
        counters = ConnectionCounter.getTopConnections(activity, (long) rowsPerPage * MAX_PAGES);
        // Because getItemPosition answers POSITION_NONE, this makes the pager drop every page and
        // build it again.
        notifyDataSetChanged();
    }

    public int getPageHeight() {
        float density = activity.getResources().getDisplayMetrics().density;
        // The page is as tall as its rows: 4 rows × 56 dp × density 2.0 = 448 px, with any
        // fraction cut off by the int cast.
        return (int) (rowsPerPage * ROW_HEIGHT_DP * density);
    }

    @Override
    public List<ConnectionCounter> getCounters(int page) {
        // Both bounds are clamped to the list size, so a page past the end gives an empty list.
        // With 10 counters and 4 rows, page 2 is 8 to 10 and page 3 is 10 to 10. The copy keeps
        // the caller off a view of counters, which refresh replaces.
        int from = Math.min(page * rowsPerPage, counters.size());
        int to = Math.min(from + rowsPerPage, counters.size());
        return new ArrayList<ConnectionCounter>(counters.subList(from, to));
    }

    @Override
    public int getCount() {
        // Rounds up and never goes below one page: 10 counters at 4 rows give (10 + 3) / 4 = 3,
        // and 0 counters still give 1.
        return Math.max(1, (counters.size() + rowsPerPage - 1) / rowsPerPage);
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are rebuilt on every refresh.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int page) {
        final FrequentlyUsedListAdapter listAdapter = new FrequentlyUsedListAdapter(activity, this, page);
        ListView list = new ListView(activity);
        list.setDivider(null);
        list.setAdapter(listAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ConnectionCounter counter = listAdapter.getItem(position);
                // Rows without a connection are ignored.
                if (counter == null || counter.connection == null) return;
                openConnection(counter.connection);
            }
        });
        container.addView(list);
        return list;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void openConnection(Connection connection) {
        String scheme;
        // Any type not listed here, unknown ones included, opens as ssh.
        switch (connection.type) {
            case Connection.TYPE_MOSH:
                scheme = "mosh";
                break;
            case Connection.TYPE_LOCAL:
                scheme = "local";
                break;
            case Connection.TYPE_TELNET:
                scheme = "telnet";
                break;
            default:
                scheme = "ssh";
                break;
        }

        Intent i = new Intent(activity, TerminalEmulatorActivity.class);
        i.setData(Uri.parse(scheme + "://" + connection.id.toString()));
        activity.startActivity(i);
    }
}
