/*
 * Lets the user create or edit one EC2 link profile and its mappings, with each shown as a page of
 * a ViewPager. Page 0 holds the profile's name, enabled flag, region and encrypted access key and
 * secret. Each later page edits one mapping's filters, connection groups, default type, identity,
 * connect-via connection, private-IP flag and port. The inner pager adapter owns the working
 * state: the live mappings, per-mapping filter and group-mapping lists, and parallel "removed"
 * collections that record rows to delete. Widget values are copied back into those models when a
 * page is destroyed, before a sub-activity result is applied, and in save(), which validates,
 * upserts, deletes and then finishes.
 */
package com.bridavel.juicessh.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.DescribeRegionsResult;
import com.amazonaws.services.ec2.model.Region;
import com.bridavel.ConnectionSpinnerAdapter;
import com.bridavel.Crypto;
import com.bridavel.ItemSelector;
import com.bridavel.ItemSelectorRow;
import com.bridavel.Logger;
import com.bridavel.MappingMultiSelector;
import com.bridavel.PagedListAdapter;
import com.bridavel.ProtocolAdapter;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.ConnectionGroup;
import com.bridavel.juicessh.models.Identity;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.models.ec2link.Ec2Filter;
import com.bridavel.juicessh.models.ec2link.Ec2GroupMapping;
import com.bridavel.juicessh.models.ec2link.Ec2Mapping;
import com.bridavel.juicessh.models.ec2link.Ec2Profile;
import com.bridavel.juicessh.services.Ec2Link;
import com.bridavel.util.SessionedActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class ManageEc2ProfileActivity extends SessionedActivity {
    /**
     * Starts as a new, unsaved profile and is replaced in setupContent by the stored row when an
     * "ec2profile_id" extra is present.
     */
    public Ec2Profile profile = new Ec2Profile();
    public ViewPager pager;
    /**
     * Captured in onCreateOptionsMenu; the page-change listener rebuilds menu items through this
     * reference, so it must be set before the first page change.
     */
    public Menu menu;

    /**
     * Loads the profile named by the extras, then builds the pager whose adapter reads that
     * profile's mappings, filters and group mappings from the database.
     */
    @Override
    public void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_manage_ec2profile);
        Bundle extras = getIntent().getExtras();
        try {
            if (extras != null && extras.containsKey("ec2profile_id")) {
                // The extra must hold a UUID object; any other type fails this cast.
                UUID id = (UUID)extras.get("ec2profile_id");
                try {
                    profile = DB.createDao(Ec2Profile.class, this).queryForId(id);
                } catch (SQLException | NullPointerException ex) {
                    // finish() does not end this method, so the pager below is still built with
                    // whatever profile is held at this point.
                    setResult(RESULT_CANCELED, new Intent());
                    finish();
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        pager = (ViewPager)findViewById(R.id.pager);
        pager.setCurrentItem(0);
        // The adapter constructor queries the database, so the profile must be final before this
        // call.
        pager.setAdapter(new ProfilePagerAdapter(this, profile));
        // Rebuilds the options menu on each page change: page 0 gets the profile menu and every
        // mapping page gets the mapping menu, which offers the remove-mapping action.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Clear existing menu
                menu.clear();
                // Calls the base class directly so this activity's own onCreateOptionsMenu does
                // not add the profile menu a second time or reassign the menu field.
                ManageEc2ProfileActivity.super.onCreateOptionsMenu(menu);
                // Set mapping specific menu items
                if (position != 0)
                    getMenuInflater().inflate(R.menu.manage_ec2mapping_menu, menu);
                else
                    getMenuInflater().inflate(R.menu.manage_ec2profile_menu, menu);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Keeps the soft keyboard hidden when the screen opens, even though page 0 starts with
        // text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Page 0 is the profile page and page i, for i of 1 or more, shows mappings.get(i - 1);
     * pageViews is indexed by the same page numbers.
     */
    public class ProfilePagerAdapter extends PagerAdapter {
        public Ec2Profile profile;
        public final Context context;

        /**
         * Moves the mapping shown on the given page, with its filters and group mappings, from the
         * live collections into the removed collections so that save() deletes them. Then it drops
         * the cached view and refreshes the pager. Example: with 3 mappings (4 pages), removing
         * page 2 removes mappings[1] and pageViews[2], so the view that was page 3 becomes page 2,
         * matching its mapping's new index 1.
         */
        public void removeMapping(ViewPager pager, int position) {
            // Ensure not first page
            if (position == 0) return;

            // The actual mapping (not just the index)
            Ec2Mapping m = mappings.get(position - 1);

            // Remove the mapping object from the mappings list
            mappings.remove(m);

            // Add it to the removed mapping list
            removedMappings.add(m);

            // Copy the group mappings to the removeGroupMappings map
            if (groupMappingsByMapping.get(m) != null) {
                // Merges with lists already recorded as removed for this mapping, such as ones
                // left by an earlier saveMappingPage, rather than overwriting them.
                List<Ec2GroupMapping> removeGroupMappings = removedGroupMappings.get(m);

                if (removeGroupMappings == null) {
                    removedGroupMappings.put(m,groupMappingsByMapping.get(m));
                } else {
                    removeGroupMappings.addAll(groupMappingsByMapping.get(m));
                    removedGroupMappings.put(m, removeGroupMappings);
                }
                // Removing the live entry keeps getGroupMappings from returning rows that are
                // about to be deleted.
                groupMappingsByMapping.remove(m);
            }

            // Copy the filters to the removeFilters map
            if (filtersByMapping.get(m) != null) {
                // Same merge as for group mappings, so getFilters no longer yields this mapping's
                // filters and getRemovedFilters does.
                List<Ec2Filter> removeFilters = removedFilters.get(m);

                if (removeFilters == null) {
                    removedFilters.put(m,filtersByMapping.get(m));
                } else {
                    removeFilters.addAll(filtersByMapping.get(m));
                    removedFilters.put(m, removeFilters);
                }
                filtersByMapping.remove(m);
            }

            // Remove the page view
            pageViews.remove(position);

            // getItemPosition returns POSITION_NONE, so this makes the pager destroy and re-create
            // every page with the shifted indices.
            notifyDataSetChanged();

            // Change the page if the removed page is the one we're on
            if (pager.getCurrentItem() == position) {
                // getCount has already dropped by one. Example: if the count is now 3 and page 1
                // was removed, 1 < 2 moves to page 2. If page 3 was removed, 3 < 2 fails and the
                // pager moves back to page 2.
                if (position < (getCount() - 1)) {
                    // Move forward a page
                    pager.setCurrentItem(position+1);
                } else {
                    // Move back
                    pager.setCurrentItem(position-1);
                }
            }

            Ec2Link.cleanStaleRecords(context);
        }

        /**
         * The new mapping has no filter or group-mapping entries until its page is first saved;
         * notifyDataSetChanged appends its page at the end.
         */
        public void addMapping() {

            //Add a new blank mapping to the list
            Ec2Mapping m = new Ec2Mapping();
                m.profile = profile;
            mappings.add(m);

            notifyDataSetChanged();
        }

        /**
         * Live, ordered mappings; position i - 1 backs pager page i, and save() upserts every
         * entry.
         */
        public List<Ec2Mapping> mappings;
        public List<Ec2Mapping> getMappings() {
            return mappings;
        }

        /**
         * Mappings that save() deletes after all upserts succeed.
         */
        public List<Ec2Mapping> removedMappings = new ArrayList<Ec2Mapping>();
        public List<Ec2Mapping> getRemovedMappings() {
            return removedMappings;
        }

        /**
         * Page views cached by page index, so widget state survives the pager destroying and
         * re-creating pages. onActivityResult also walks these views to refresh their selectors
         * and spinners.
         */
        public ArrayList<View> pageViews = new ArrayList<View>();
        /**
         * This field, regionSpinner and customRegionView are assigned only when page 0 is first
         * inflated. saveProfilePage reads customRegionView from here, not from the page it is
         * given.
         */
        public TextView disabledReasonView;

        public Spinner regionSpinner;

        public TextView customRegionView;

        /**
         * Filters currently chosen per mapping. getFilters flattens every non-empty list into one
         * new list whose order follows HashMap iteration.
         */
        public HashMap<Ec2Mapping, List<Ec2Filter>> filtersByMapping = new HashMap<Ec2Mapping, List<Ec2Filter>>();
        public List<Ec2Filter> getFilters() {
            List<Ec2Filter> result = new ArrayList<Ec2Filter>();
            for (List<Ec2Filter> v : filtersByMapping.values()) {
                if (v != null && !v.isEmpty())
                    result.addAll(v);
            }
            return result;
        }

         /**
          * Filters that save() deletes. saveMappingPage moves a mapping's old list here and then
          * takes back the filters that are still selected.
          */
         public HashMap<Ec2Mapping, List<Ec2Filter>> removedFilters = new HashMap<Ec2Mapping, List<Ec2Filter>>();
         public List<Ec2Filter> getRemovedFilters() {
            List<Ec2Filter> result = new ArrayList<Ec2Filter>();
            for (List<Ec2Filter> v : removedFilters.values()) {
                if (v != null && !v.isEmpty())
                    result.addAll(v);
            }
            return result;
         }

        /**
         * Group mappings currently chosen per mapping; getGroupMappings flattens them in the same
         * way as getFilters.
         */
        public HashMap<Ec2Mapping, List<Ec2GroupMapping>> groupMappingsByMapping = new HashMap<Ec2Mapping, List<Ec2GroupMapping>>();
        public List<Ec2GroupMapping> getGroupMappings() {
            List<Ec2GroupMapping> result = new ArrayList<Ec2GroupMapping>();
            for (List<Ec2GroupMapping> v: groupMappingsByMapping.values()) {
                if (v != null && !v.isEmpty())
                    result.addAll(v);
            }
            return result;
        }

        /**
         * Group mappings that save() deletes. A value here can be null after saveMappingPage, and
         * the getter skips null and empty lists.
         */
        public HashMap<Ec2Mapping, List<Ec2GroupMapping>> removedGroupMappings =  new HashMap<Ec2Mapping, List<Ec2GroupMapping>>();
        public List<Ec2GroupMapping> getRemovedGroupMappings() {
            List<Ec2GroupMapping> result = new ArrayList<Ec2GroupMapping>();
            for (List<Ec2GroupMapping> v: removedGroupMappings.values()) {
                if (v != null && !v.isEmpty())
                    result.addAll(v);
            }
            return result;
        }

        /**
         * Loads mappings only when the profile already exists in the database. A new profile
         * instead gets one blank mapping so the screen opens with one mapping page. It then reads
         * each mapping's filters and group mappings; a query that fails leaves that mapping with
         * no entry, which later code treats as an empty selection.
         */
        public ProfilePagerAdapter(Context context, Ec2Profile profile) {
            super();
            this.profile = profile;
            this.context = context;

            // Should we load any mappings on this profile
            boolean loadMappings = false;
            try {
                // An SQLException here is ignored and, like a missing row, leads to the
                // new-profile branch.
                Ec2Profile p = DB.createDao(Ec2Profile.class, context).queryForId(profile.id);
                if (p != null) loadMappings= true;
            } catch (SQLException e) {}

            if (loadMappings) {
                // Fetch all mappings
                try {
                    this.mappings = DB.createDao(Ec2Mapping.class, context).queryForEq("profile_id", profile.id);
                } catch (SQLException e) {
                    // A failed mapping query shows the stored profile with no mapping pages at
                    // all, unlike the blank-mapping start for a new profile.
                    this.mappings = new ArrayList<Ec2Mapping>();
                }
            } else {
                this.mappings = new ArrayList<Ec2Mapping>();
                // This blank mapping has no profile set yet; save() assigns m.profile to every
                // mapping before writing it.
                this.mappings.add(new Ec2Mapping()); // Add one default blank mapping to begin
            }
            for (Ec2Mapping m: mappings) {
                try {
                    // The mapping object itself is passed as the value for the mapping_id column.
                    List<Ec2Filter> filters = DB.createDao(Ec2Filter.class, context).queryForEq("mapping_id", m);
                    filtersByMapping.put(m, filters);
                    // The logged figure is the size of the map, that is, the number of mappings
                    // given a filter list so far, not a count of filters.
                    Logger.debug("ManageEc2ProfileActivity", "Found a total of " + filtersByMapping.size() + " filters");
                } catch (SQLException e) {}

                try {
                    List<Ec2GroupMapping> groupMappings = DB.createDao(Ec2GroupMapping.class, context).queryForEq("mapping_id", m);
                    groupMappingsByMapping.put(m,groupMappings);
                    Logger.debug("ManageEc2ProfileActivity","Found a total of " + groupMappingsByMapping.size() + " group mappings");
                } catch (SQLException ex) {}
            }
        }

        /**
         * Before the pager discards a page, its widget values are copied into the profile or
         * mapping, so edits outlive the view being detached.
         */
        @Override
        public void destroyItem(ViewGroup pager, int index, Object object) {
            try {
                if (index == 0) {
                    saveProfilePage((ViewPager)pager, index, object);
                } else {
                    // After removeMapping deletes the last mapping, that page's index - 1 equals
                    // mappings.size(). The IndexOutOfBoundsException this raises is swallowed
                    // below, and the view is still removed.
                    saveMappingPage((ViewPager)pager, index, object);
                }
            } catch (IndexOutOfBoundsException ex) {
            }
            pager.removeView((View)object);
        }

        @Override
        public int getCount() {
            // One profile page plus one page per mapping; for example, 2 mappings give 3 pages.
            return mappings.size() + 1;
        }

        @Override
        public CharSequence getPageTitle(int index) {
            // Mapping pages are titled with the mapping label and the page number, so page 2 reads
            // as the label followed by " 2".
            if (index == 0)
                return getResources().getString(R.string.ec2profile_tab_main_label);
            else
                return getResources().getString(R.string.ec2profile_tab_mapping_label) + " " + (index);
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes every notifyDataSetChanged re-create all pages. destroyItem saves each old
            // page, and instantiateItem hands back the cached views.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its root view, as returned by instantiateItem.
            return view.equals(object);
        }

        /**
         * Returns the cached view for the page when there is one and otherwise builds it: page 0
         * is inflated and wired here, and mapping pages come from createMappingPage. save() and
         * onActivityResult also call this directly to get a page's view, which creates the page if
         * it was never shown.
         */
        @Override
        public Object instantiateItem(ViewGroup pager, int index) {
            View layout = null;

            // Check if this item has already been instantiated
            if (index < pageViews.size() && pageViews.get(index) != null) {
                layout = pageViews.get(index);
                // Unsure if there is a case that a view already has a parent, but for now just detach it
                if (layout.getParent() != null) ((ViewGroup)layout.getParent()).removeView(layout);
            } else {
                if (index == 0) {
                    LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    layout = inflater.inflate(R.layout.profile_main_tab, null, false);



                    // Get handles on relevant XML UI elements
                    EditText name = (EditText)layout.findViewById(R.id.editName);
                    CheckBox enabled = (CheckBox)layout.findViewById(R.id.enabledCheckBox);
                    disabledReasonView = (TextView)layout.findViewById(R.id.disabledReason);
                    regionSpinner = (Spinner)layout.findViewById(R.id.regionSpinner);
                    customRegionView = (TextView)layout.findViewById(R.id.customRegionTextView);
                    ImageButton refreshRegionsButton = (ImageButton)layout.findViewById(R.id.refreshRegionsButton);
                    final EditText key = (EditText)layout.findViewById(R.id.editKey);
                    final EditText secret = (EditText)layout.findViewById(R.id.editSecret);

                    // Populate fields with already stored data (if applicable)
                    if (profile.name != null)
                        name.setText(profile.name);

                    enabled.setChecked(profile.isEnabled);
                    // The reason text is shown only for a disabled profile with a non-empty
                    // reason; otherwise the view keeps its layout visibility.
                    if (!profile.isEnabled) {
                        if (profile.disabledReason != null && !profile.disabledReason.isEmpty()) {
                            disabledReasonView.setText(profile.disabledReason);
                            disabledReasonView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Any toggle of the checkbox, on or off, hides the reason and clears it from
                    // the profile, so the next save stores no reason.
                    enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            disabledReasonView.setVisibility(View.GONE);
                            profile.disabledReason = null;
                        }

                    });

                    // Starts from the built-in region list, preselecting the profile's region or
                    // putting it into the custom field if it is not listed.
                    setupRegionSpinner(regionSpinner, customRegionView,
                            Ec2Profile.regions, profile.region);

                    // Fetches the live region list from EC2 on a background thread, using the
                    // credentials already encrypted into the profile. Text typed into the key or
                    // secret field counts only after that field loses focus and saveKey or
                    // saveSecret stores it.
                    refreshRegionsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // To get regions, we need to hit an AWS API endpoint so we do it asynchronously
                            new AsyncTask<String, Void, String[]>() {

                                public String region;
                                public String errorMessage = "";

                                @Override
                                public String[] doInBackground(String... params) {
                                    try {
                                        // Receives profile.region as it was at click time; it is
                                        // kept so the rebuilt spinner can reselect it, and it may
                                        // be null.
                                        region = params[0];
                                    } catch (IndexOutOfBoundsException ex) {
                                        region = null;
                                    }
                                    String accessKey, secretKey;
                                    try {
                                        // Decryption uses the user's password. A null result, a
                                        // CryptoException, or a NullPointerException, for example
                                        // from a key or secret that was never stored, all end with
                                        // the invalid-credentials message and a null result.
                                        accessKey = Crypto.decrypt(profile.key, User.getPassword(context));
                                        secretKey = Crypto.decrypt(profile.secret, User.getPassword(context));

                                        if (accessKey == null || secretKey == null) {
                                            errorMessage = context.getString(R.string.ec2region_refresh_error_access_credentials_invalid);
                                            return null;
                                        }

                                    } catch (Crypto.CryptoException e) {
                                        errorMessage = context.getString(R.string.ec2region_refresh_error_access_credentials_invalid);
                                        return null;
                                    } catch (NullPointerException ex) {
                                        errorMessage = context.getString(R.string.ec2region_refresh_error_access_credentials_invalid);
                                        return null;
                                    }
                                    BasicAWSCredentials awsCredentials = new BasicAWSCredentials(accessKey, secretKey);
                                    AmazonEC2 ec2 = new AmazonEC2Client(awsCredentials);
                                    // When the JVM system property app.ec2.endpoint is set,
                                    // requests go to that endpoint instead of the client's
                                    // default.
                                    if (System.getProperty("app.ec2.endpoint") != null) ec2.setEndpoint(System.getProperty("app.ec2.endpoint"));
                                    DescribeRegionsResult result;
                                    try {
                                        result = ec2.describeRegions();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // Known failures are mapped to messages by substring of
                                        // the exception message. Any other failure leaves
                                        // errorMessage empty, so onPostExecute shows the generic
                                        // error.
                                        if (e.getMessage().contains("Unable to execute HTTP request: Unable to resolve host")) {
                                            errorMessage = context.getString(R.string.ec2region_refresh_error_no_connectivity);
                                            return null;
                                        } else if (e.getMessage().contains("Unable to execute HTTP request: No peer certificate")) {
                                            errorMessage = context.getString(R.string.ec2region_refresh_error_https_missing);
                                            return null;
                                        } else if (e.getMessage().contains("AWS was not able to validate the provided access credentials")) {
                                            // Unlike the branches above, this one does not return
                                            // itself; it falls through to the shared return null.
                                            errorMessage = context.getString(R.string.ec2region_refresh_error_access_credentials_invalid);
                                        }
                                        return null;
                                    }
                                    List<String> r = new ArrayList<String>();
                                    for (Region region : result.getRegions()) {
                                        r.add(region.getRegionName());
                                    }
                                    // Names are sorted alphabetically; for example, us-east-1 and
                                    // eu-west-1 come back as eu-west-1 then us-east-1.
                                    Collections.sort(r);
                                    return r.toArray(new String[]{});
                                }

                                @Override
                                public void onPostExecute(String[] regions) {
                                    if (regions != null) {
                                        setupRegionSpinner(regionSpinner, customRegionView, regions, region);
                                        Toast.makeText(context, context.getString(R.string.ec2region_refresh_done), Toast.LENGTH_LONG).show();
                                    } else if (!errorMessage.isEmpty()){
                                        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();

                                    } else {
                                        Toast.makeText(context, context.getString(R.string.ec2region_refresh_error_unknown_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }.execute(profile.region);
                        }
                    });


                    // Only the hint signals that a value is stored; the field text stays empty
                    // until focus decrypts the value into it.
                    if (profile.key != null)
                        key.setHint(R.string.input_unchanged);
                    if (profile.secret != null)
                        secret.setHint(R.string.input_unchanged);

                    // Gaining focus decrypts the stored key into the field, and losing focus
                    // encrypts whatever is there back into the profile and empties the field.
                    key.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            if (hasFocus)
                                showKey(view);
                            else
                                saveKey(view);
                        }

                    });

                    secret.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            if (hasFocus)
                                showSecret(view);
                            else
                                saveSecret(view);
                        }

                    });
                } else {
                    // Page index maps to mapping index - 1, so page 1 shows mappings.get(0).
                    layout = createMappingPage(mappings.get(index-1));
                }

            }

            // New views are appended when the index is the next free slot and replace the entry
            // when it is lower; a view for an index past the end is not cached.
            if (index == pageViews.size()) {
                pageViews.add(layout);
            } else if (index < pageViews.size()) {
                pageViews.set(index, layout);
            }

            pager.addView(layout);
            return layout;
        }

        public Ec2Profile getProfile() {
            return this.profile;
        }

        /**
         * Builds a mapping page from the current in-memory state: a filter selector, a group
         * selector preselected from the mapping's group mappings, and spinners for type, identity
         * and connect-via, plus the private-IP checkbox and the port field.
         */
        public final ScrollView createMappingPage(final Ec2Mapping mapping) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ScrollView  layout = (ScrollView)inflater.inflate(R.layout.profile_mapping_tab, null, false);

            // Filters

            List<Ec2Filter> filters;

            if (filtersByMapping.get(mapping) != null) {
                // The selector gets a copy, so filter edits reach filtersByMapping only when
                // saveMappingPage stores the selector's own list.
                filters = new ArrayList<Ec2Filter>(filtersByMapping.get(mapping));
            } else {
                filters = new ArrayList<Ec2Filter>();
            }

            Logger.debug("ManageEc2ProfileActivity","Found " + filters.size() + " mapping specific filters");

            LinearLayout multiSelectContainer = (LinearLayout)layout.findViewById(R.id.multiSelectContainer);
            MappingMultiSelector export = new MappingMultiSelector(context);
            export.setTitle(getString(R.string.ec2mapping_filters) + ":");
            export.setAddButtonText(getString(R.string.ec2mapping_add_filter));
            export.setMapping(mapping);
            // Offers every filter in Ec2Filter.filters, with the mapping's current filters as the
            // starting selection.
            export.setFilters(Arrays.asList(Ec2Filter.filters), filters);
            multiSelectContainer.addView(export);


            // Group mappings

            List<ConnectionGroup> selectedGroups = new ArrayList<ConnectionGroup>();

            if (groupMappingsByMapping.get(mapping) != null) {
                for (Ec2GroupMapping gm: groupMappingsByMapping.get(mapping)) {
                    try {
                        // Refreshes each referenced group; a group mapping with no group raises a
                        // NullPointerException and is skipped.
                        selectedGroups.add(gm.group.reload());
                    } catch (NullPointerException ex) {

                    }
                }
            }

            Logger.debug("ManageEc2ProfileActivity","Found " + selectedGroups.size() + " mapping specific groups");

            LinearLayout groupMultiSelectContainer = (LinearLayout)layout.findViewById(R.id.groupMultiSelectContainer);
            ItemSelector groupSelect = new ItemSelector<ConnectionGroup>(context);
            groupSelect.setLabel(getString(R.string.group) + ":");
            groupSelect.setAddButtonText(getString(R.string.ec2mapping_add_group));
            groupSelect.setOnAddClickListener(groupPickListener);
            List<ConnectionGroup> groups = null;
            try {
                groups = DB.createDao(ConnectionGroup.class, context).queryForAll();
                List<ConnectionGroup> preselected = new ArrayList<ConnectionGroup>();
                // Drops groups that are null or have no id, then swaps each remaining group for
                // the instance from queryForAll with the same id, so the preselected entries are
                // the same objects as the selector's items.
                for (Iterator<ConnectionGroup> it = selectedGroups.iterator(); it.hasNext();) {
                    ConnectionGroup selectedGroup = it.next();
                    if (selectedGroup == null || selectedGroup.id == null) {
                        it.remove();
                        continue;
                    }
                    for (ConnectionGroup group : groups) {
                        if (selectedGroup.id.equals(group.id)) {
                            preselected.add(group);
                            break;
                        }
                    }
                }
                groupSelect.setItems(groups, preselected);

            } catch (SQLException ex) {}

            groupMultiSelectContainer.addView(groupSelect);

            // Default type
            Spinner defaultTypeSpinner = (Spinner)layout.findViewById(R.id.defaultTypeSpinner);
            setupDefaultTypeSpinner(defaultTypeSpinner, mapping.defaultType);

            // Default identity
            Spinner defaultIdentitySpinner = (Spinner)layout.findViewById(R.id.defaultIdentitySpinner);
            setupIdentitySpinner(defaultIdentitySpinner, mapping.defaultIdentity);

            // Connect via
            Spinner connectViaSpinner = (Spinner)layout.findViewById(R.id.connectViaSpinner);
            setupConnectViaSpinner(connectViaSpinner, mapping.defaultConnectVia);

            // Private IPs only
            CheckBox privateIpsCheck = (CheckBox)layout.findViewById(R.id.use_private_checkbox);
            privateIpsCheck.setChecked(mapping.privateIps);

            // Port
            if (mapping.defaultPort != 22) {
                EditText portEditText = (EditText)layout.findViewById(R.id.default_port);
                portEditText.setText(String.valueOf(mapping.defaultPort));
            }

            return layout;
        }

        /**
         * Copies one mapping page back into mappings.get(index - 1) and reconciles the filter and
         * group-mapping lists, so that the removed collections hold exactly the old rows that are
         * no longer selected.
         */
        public final void saveMappingPage(ViewPager pager, int index, Object object) {
            View page = (View)object;
            Ec2Mapping m = mappings.get(index-1);

            // Filters
            if (filtersByMapping.get(m) != null) {
                List<Ec2Filter> removeFilters = removedFilters.get(m);

                // The old filter list joins the removed list; the filters still selected are taken
                // back out below.
                if (removeFilters == null) {
                    removedFilters.put(m,filtersByMapping.get(m));
                } else {
                    removeFilters.addAll(filtersByMapping.get(m));
                    removedFilters.put(m, removeFilters);
                }
                filtersByMapping.remove(m);
            }

            LinearLayout multiSelectContainer = (LinearLayout)page.findViewById(R.id.multiSelectContainer);
            // Relies on createMappingPage having added the filter selector as the first child of
            // this container.
            MappingMultiSelector export = (MappingMultiSelector)multiSelectContainer.getChildAt(0);

            ArrayList<Ec2Filter> selectedFilters = export.getFilters();
            filtersByMapping.put(m, selectedFilters);

            List<Ec2Filter> removeFilters = removedFilters.get(m);
            if (removeFilters != null) {
                // Net effect, by equals: removed = old minus selected. Example: old filters {A, B}
                // and selected {B, C} give removed {A} and current {B, C}.
                removeFilters.removeAll(selectedFilters);
                removedFilters.put(m, removeFilters);
            }

            // Default type
            Spinner defaultTypeSpinner = (Spinner)page.findViewById(R.id.defaultTypeSpinner);
            // Each item of the type spinner is a Pair whose first value is the protocol type
            // number.
            m.defaultType = ((Pair<Integer,String>)defaultTypeSpinner.getSelectedItem()).first;

            // Default identity
            Spinner defaultIdentitySpinner = (Spinner)page.findViewById(R.id.defaultIdentitySpinner);
            // The identity adapter returns null for the blank first row and the create row, so
            // picking either stores no default identity.
            m.defaultIdentity = (Identity)defaultIdentitySpinner.getSelectedItem();

            // Connect via
            Spinner connectViaSpinner = (Spinner)page.findViewById(R.id.connectViaSpinner);
            m.defaultConnectVia = (Connection)connectViaSpinner.getSelectedItem();

            // Private IPs only
            CheckBox privateIpsCheck = (CheckBox)page.findViewById(R.id.use_private_checkbox);
            m.privateIps = privateIpsCheck.isChecked();

            // Default port
            EditText portEditText = (EditText)page.findViewById(R.id.default_port);
            try {
                // Any text Integer.valueOf rejects, including an empty field or a value outside
                // the int range, results in port 22.
                m.defaultPort = Integer.valueOf(portEditText.getText().toString());
            } catch (NumberFormatException ex) {
                m.defaultPort = 22;
            }

            // Groups
            LinearLayout groupMultiSelectContainer = (LinearLayout)page.findViewById(R.id.groupMultiSelectContainer);

            // As with filters, the group selector is expected to be the container's first child.
            ItemSelector groupSelect = (ItemSelector)groupMultiSelectContainer.getChildAt(0);

            if (groupMappingsByMapping.get(m) != null) {
                List<Ec2GroupMapping> removeGroupMappings = removedGroupMappings.get(m);

                // Mirrors the filter handling: the mapping's existing group mappings are first
                // treated as removed, and those still selected are reclaimed in the loop below.
                if (removeGroupMappings == null) {
                    removedGroupMappings.put(m,groupMappingsByMapping.get(m));
                } else {
                    removeGroupMappings.addAll(groupMappingsByMapping.get(m));
                    removedGroupMappings.put(m, removeGroupMappings);
                }
                groupMappingsByMapping.remove(m);
            }
            List<Ec2GroupMapping> updatedGroupMappings = new ArrayList<Ec2GroupMapping>();

            List<Ec2GroupMapping> groupMappingsToRemove = removedGroupMappings.get(m);

            // For each selected group, an existing group mapping for the same group id is reused
            // and taken out of the removed list, so the row is kept instead of being deleted and
            // re-created. Example: old rows for groups X and Y with Y and Z selected keep Y's row,
            // add a new row for Z and leave only X to delete.
            for (Object o : groupSelect.getSelectedItems()) {
                ConnectionGroup g = (ConnectionGroup)o;
                Ec2GroupMapping gm = new Ec2GroupMapping();
                gm.group = g;
                gm.mapping = m;

                // See if there is already a group mapping for this mapping

                if (groupMappingsToRemove != null) {
                    for (Ec2GroupMapping dgm : groupMappingsToRemove) {
                        if (dgm.group != null) {
                            // Ensure the group reference is valid
                            if (dgm.group.reload() != null && dgm.group.id.equals(g.id)) {
                                gm = dgm;
                                break;
                            }
                        }
                    }
                }

                updatedGroupMappings.add(gm); // Keep this mapping

                if (groupMappingsToRemove != null) {
                    // For a newly built group mapping, this removes nothing unless an element of
                    // the list equals it.
                    groupMappingsToRemove.remove(gm); // Keep this mapping
                }
            }


            groupMappingsByMapping.put(m, updatedGroupMappings);
            // Puts back the list edited in place above; when this mapping had no removed group
            // mappings, this stores null.
            removedGroupMappings.put(m, groupMappingsToRemove);
        }

        /**
         * Copies name, enabled flag and region from page 0 into the profile. The key and secret
         * are not read here, because saveKey and saveSecret store them on focus loss.
         */
        public final void saveProfilePage(ViewPager pager, int index, Object object) {
            View page = (View)object;

            // Get handles on relevant UI elements
            EditText name = (EditText)page.findViewById(R.id.editName);
            CheckBox enabled = (CheckBox)page.findViewById(R.id.enabledCheckBox);
            Spinner regionSpinner = (Spinner)page.findViewById(R.id.regionSpinner);

            //
            // Save data to profile object
            //
            profile.name = name.getText().toString();
            profile.isEnabled = enabled.isChecked();

            // The last spinner item is the custom entry added by setupRegionSpinner. Example: 10
            // regions give 11 items, and position 10 takes the region from the custom text field.
            if (regionSpinner.getSelectedItemPosition() == regionSpinner.getCount() - 1) {
                // A custom region is specified
                profile.region = customRegionView.getText().toString();
            } else {
                profile.region = (String)regionSpinner.getSelectedItem();
            }
        }

        /**
         * Non-empty text is encrypted with the user's password and stored; an empty field clears
         * profile.key, which save() then rejects. The field is emptied afterwards either way, so
         * plain text does not stay on screen.
         */
        public final void saveKey(View view) {
            //
            // Encrypt the key into the profile
            //
            EditText key = (EditText)view;
            if (key.getText() != null && !key.getText().toString().isEmpty()) {
                profile.key = Crypto.encrypt(key.getText().toString(), User.getPassword(context));
                key.setHint(R.string.input_unchanged);
            } else {
                profile.key = null;
                key.setHint("");
            }
            key.setText("");
        }

        /**
         * Same rules as saveKey, applied to profile.secret.
         */
        public final void saveSecret(View view) {
            //
            // Encrypt the secret into the profile
            //
            EditText secret = (EditText)view;
            if (secret.getText() != null && !secret.getText().toString().isEmpty()) {
                profile.secret = Crypto.encrypt(secret.getText().toString(), User.getPassword(context));
                secret.setHint(R.string.input_unchanged);
            } else {
                profile.secret = null;
                secret.setHint("");
            }
            secret.setText("");
        }

        /**
         * Puts the decrypted secret into the field for editing. A decryption failure is only
         * printed, and the field is left as it was.
         */
        public final void showSecret(View view) {
            EditText layout = (EditText)view;
            // Retrieve secret if there is one
            if (profile.secret != null) {
                try {
                    layout.setText(Crypto.decrypt(profile.secret, User.getPassword(context)));
                } catch (Crypto.CryptoException e) {
                    e.printStackTrace();
                }
            }

            // Remove hint
            layout.setHint("");

        }

        /**
         * Same as showSecret, for the access key.
         */
        public final void showKey(View view) {
            EditText layout = (EditText)view;
            // Retrieve key if there is one
            if (profile.key!= null) {
                try {
                    layout.setText(Crypto.decrypt(profile.key, User.getPassword(context)));
                } catch (Crypto.CryptoException e) {
                    e.printStackTrace();
                }
            }

            // Remove hint
            layout.setHint("");
        }
    }

    /**
     * Fills the spinner with the given regions plus a trailing custom entry at index
     * regions.length. It selects the matching region, or the custom entry with the text field
     * filled when the region is not listed, or index 0 when the region is null. Example: regions
     * [a, b, c] and region "x" select index 3 with "x" in the custom field.
     */
    public final void setupRegionSpinner(final Spinner spinner,
                                    final TextView customRegionText,
                                    final String[] regions,
                                    final String region) {
        int defIndex = 0;
        if (region != null) {
            boolean found = false;
            for (int i = 0; i < regions.length; i++) {
                if (regions[i].equals(region)) {
                    defIndex = i;
                    found = true;
                    break;
                }
            }
            if (!found) {
                defIndex = regions.length; // Use custom
                customRegionText.setText(region);
            }
        }
        final List<String> regionNames = new ArrayList<String>(Arrays.asList(regions));
        // Add custom region text item
        regionNames.add(getString(R.string.ec2region_region_custom));
        // getCount reports every entry, including the custom one, and each row shows its string in
        // the default list item layout.
        spinner.setAdapter(new PagedListAdapter<String>(this, regionNames) {
            @Override
            public int getCount() {
                return size();
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_item_default, null, false);
                }
                ((TextView)convertView.findViewById(R.id.item_text)).setText(items.get(position));
                return convertView;
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // Make custom text entry enabled if the custom item is selected
                if (position == regions.length) {
                    customRegionText.setEnabled(true);
                } else {
                    customRegionText.setText("");
                    customRegionText.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                customRegionText.setText("");
                customRegionText.setEnabled(false);
            }

        });
        spinner.setSelection(defIndex);
    }

    /**
     * Remembers which spinner asked for a new identity so onActivityResult can select the result
     * there; request code 2 marks identity results.
     */
    public ItemSelector.Listener identityPickListener = new ItemSelector.Listener() {

        @Override
        public void onAddRequested(View view) {
            identitySpinner = (Spinner)view;
            Intent i = new Intent(ManageEc2ProfileActivity.this, ManageIdentityActivity.class);
            startActivityForResult(i, 2);
        }

    };

    /**
     * Remembers the group row that asked, so onActivityResult can select the new group in it;
     * request code 1 marks group results.
     */
    public ItemSelector.Listener groupPickListener = new ItemSelector.Listener() {

        @Override
        public void onAddRequested(View view) {
            groupView = (ItemSelectorRow<ConnectionGroup>)view;
            Intent i = new Intent(ManageEc2ProfileActivity.this, ManageGroupActivity.class);
            startActivityForResult(i, 1);
        }

    };

    /**
     * The spinner waiting for a new identity; it is set by identityPickListener and reset to null
     * once the result or cancellation is handled.
     */
    public Spinner identitySpinner;

    /**
     * Lists all identities in sorted order between a blank first row and a trailing
     * create-identity row, then preselects the identity with the given id. Example: 3 identities
     * give 5 rows, with positions 1 to 3 holding identities and position 4 the create row.
     * Selecting the create row opens the identity editor for this spinner.
     */
    public void setupIdentitySpinner(final Spinner spinner, final Identity id) {
        List<Identity> identities;
        try {
            identities = DB.createDao(Identity.class, this).queryForAll();
        } catch (SQLException e) {
            // A failed query still yields the blank and create rows.
            identities = new ArrayList<Identity>();
        }

        Collections.sort(identities);

        // Spinner adapter, first item empty, last item to create an identity
        PagedListAdapter<Identity> adapter = new PagedListAdapter<Identity>(this, identities) {

            @Override
            public int getCount() {
                return super.size() + 2;
            }

            @Override
            public Object getItem(int position) {
                // Row 0 and the create row have no Identity behind them and return null; rows 1 to
                // size() map to list index position - 1.
                if (position == 0 || position > this.size())
                    return null;
                return super.getItem(position - 1);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = inflater.inflate(R.layout.list_item_default, null, false);
                TextView name = (TextView)convertView.findViewById(R.id.item_text);
                ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
                icon.setImageResource(R.drawable.ic_key_none);
                icon.setVisibility(View.GONE);
                if (position == 0) {
                    name.setText("");
                } else if (position > this.size()) {
                    name.setText(R.string.create_a_identity);
                } else  {
                    name.setText(this.getItem(position).toString());
                }
                return convertView;
            }

        };

        spinner.setAdapter(adapter);
        // A count above 2 means at least one identity exists; the loop checks only identity rows,
        // comparing by id.
        if (id != null && adapter.getCount() > 2) {
            for (int i = 1; i < adapter.getCount() -1; i++) {
                if (((Identity)adapter.getItem(i)).id.equals(id.id)) {
                    spinner.setSelection(i);
                    break;
                }
            }
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // If adding an identity then show the add identity form
                if (position == parent.getAdapter().getCount() - 1) {
                    identityPickListener.onAddRequested(spinner);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}

        });

    }

    public void setupConnectViaSpinner(Spinner spinner, Connection connection) {
        ConnectionSpinnerAdapter adapter = new ConnectionSpinnerAdapter(this, null, true);
        spinner.setAdapter(adapter);
        if (connection != null) {
            // Selects whatever position the adapter reports for the mapping's stored connection.
            spinner.setSelection(adapter.getPosition(connection));
        }
    }

    public ItemSelectorRow<ConnectionGroup> groupView;

    /**
     * Offers the protocol types from ProtocolAdapter without the entry whose type value is 2, then
     * selects the entry matching selectedType. If no entry matches, the spinner keeps its default
     * selection.
     */
    public void setupDefaultTypeSpinner(Spinner spinner, int selectedType) {

        // Use model spinner adapter for protocols
        ProtocolAdapter typeAdapter = new ProtocolAdapter(this);

        // Leave out protocol type 2
        for (int i = 0; i < typeAdapter.getCount(); i++) {
            // Only the first match is removed, and the loop stops right after, so the shifted
            // indices are not walked further.
            if ((int)typeAdapter.getItem(i).first == 2) {
                    typeAdapter.removeItem(typeAdapter.getItem(i));
                break;
            }
        }

        spinner.setAdapter(typeAdapter);

        for (int i = 0; i < typeAdapter.getCount(); i++) {
            if ((int)typeAdapter.getItem(i).first == selectedType) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * On success, every mapping page is first written back to its model, because the spinners or
     * selectors about to be rebuilt would otherwise lose choices not yet saved. The result is then
     * applied by request code: 1 for a new group, 2 for a new identity. On cancel, the pending
     * spinner or group row is reset to its first entry so the create entry does not stay selected.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {

            // Get data from all page views
            ProfilePagerAdapter adapter = (ProfilePagerAdapter)pager.getAdapter();
            for (int i = 1; i < adapter.getCount(); i++) {
                // instantiateItem returns the cached view, or builds one for a page that was never
                // shown.
                adapter.saveMappingPage(pager, i, adapter.instantiateItem(pager, i));
            }

            ArrayList<Ec2Mapping> mappings = (ArrayList<Ec2Mapping>) adapter.getMappings();
            // The page values are saved before these checks, so a result with no data still
            // commits page edits to the models.
            if (data == null)
                return;

            Bundle extras = data.getExtras();

            if (extras == null)
                return;

            if (requestCode == 1)  {
                List<ConnectionGroup> groups;
                try {
                    groups = DB.createDao(ConnectionGroup.class, this).queryForAll();
                } catch (SQLException e) {
                    e.printStackTrace();
                    return;
                }

                // pageViews index i is mapping page i, so index 0, the profile page, is skipped.
                for (int i = 1; i < adapter.pageViews.size(); i++) {
                    ItemSelector groupSelector = (ItemSelector)((ViewGroup)adapter.pageViews.get(i).findViewById(R.id.groupMultiSelectContainer)).getChildAt(0);
                    groupSelector.setItems(groups);
                }

                try {
                    if (extras.containsKey("id")) {
                        UUID gid = (UUID)extras.get("id");
                        try {
                            ConnectionGroup group = DB.createDao(ConnectionGroup.class, this).queryForId(gid);
                            // Selects the newly created group in the row that requested it; a
                            // failed lookup leaves the row as it is.
                            groupView.selectItem(group);
                        } catch (SQLException ex) {}
                    }
                } catch (NullPointerException ex) {}
                groupView = null;
            } else if (requestCode == 2) {

                Identity identity = null; // Newly selected identity
                try {
                    if (extras.containsKey("identity_id")) {
                        UUID identityId = (UUID)extras.get("identity_id");
                        identity  = DB.createDao(Identity.class, this).queryForId(identityId);
                    }
                } catch (NullPointerException ex) {} catch (SQLException e) {}

                // Only one identity can be added at a time so we update all identity spinners even though
                // only one will change
                for (int i = 1; i < adapter.pageViews.size(); i++) {
                    Spinner s = (Spinner)adapter.pageViews.get(i).findViewById(R.id.defaultIdentitySpinner);
                    // Spinner objects are compared by reference, so only the spinner that asked
                    // switches to the new identity.
                    if (identity != null && identitySpinner == s) {
                        // Use newly created identity
                        setupIdentitySpinner(identitySpinner, identity);
                    } else {
                        // Keep the mapping's identity
                        setupIdentitySpinner(s, mappings.get(i-1).defaultIdentity);
                    }
                }

                identitySpinner = null; // Reset
            }
        } else {
            // Request canceled, revert spinner
            if (identitySpinner != null) {
                identitySpinner.setSelection(0);
                identitySpinner = null;
            }

            if (groupView != null) {
                groupView.spinner.setSelection(0);
                groupView = null;
            }
        }
    }

    /**
     * Keeps the menu for the page-change listener and starts with the profile menu, matching the
     * pager's first page.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Get a menu handle
        this.menu = menu;

        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.manage_ec2profile_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {

        case R.id.menu_save:
            save();
            return true;

        case R.id.menu_remove_mapping:
            ((ProfilePagerAdapter)pager.getAdapter()).removeMapping(pager, pager.getCurrentItem());
            return true;

        case R.id.menu_add_mapping:
            ((ProfilePagerAdapter)pager.getAdapter()).addMapping();
            return true;


        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Pulls every page into the models, validates the profile, upserts profile, mappings, filters
     * and group mappings, then deletes the removed ones. The screen closes only if both phases
     * finish without an SQLException.
     */
    public void save() {
        // Get data from all page views
        ProfilePagerAdapter adapter = (ProfilePagerAdapter)pager.getAdapter();
                //Save current focused entry
        pager.findFocus().clearFocus();

        // Clearing focus first lets a focused key or secret field run its focus-loss handler and
        // encrypt typed text into the profile before validation.
        adapter.saveProfilePage(pager, 0, adapter.instantiateItem(pager, 0));

        for (int i = 1; i < adapter.getCount(); i++) {
            adapter.saveMappingPage(pager, i, adapter.instantiateItem(pager, i));
        }

        try {
            // Validate inputs
            Ec2Profile p = adapter.getProfile();
            // Checks run in order of name, region, key and secret; the first failure shows its
            // message and returns before anything is written, leaving the screen open.
            if (p.name == null || p.name.isEmpty()) {
                showToast(R.string.ec2profile_error_missing_name);
                return;
            }

            if (p.region == null || p.region.isEmpty()) {
                showToast(R.string.ec2profile_error_missing_region);
                return;
            }

            if (p.key == null || p.key.isEmpty()) {
                showToast(R.string.ec2profile_error_missing_key);
                return;
            }

            if (p.secret == null || p.secret.isEmpty()) {
                showToast(R.string.ec2profile_error_missing_secret);
                return;
            }

            // Reset disabled reason
            p.disabledReason = null;

            // Create or update the profile
            DB.createDao(Ec2Profile.class, this).createOrUpdate(adapter.getProfile());

            // Same for mappings and filters list
            for (Ec2Mapping m : adapter.getMappings()) {
                // Also sets the profile on blank mappings created without one.
                m.profile = adapter.getProfile();
                DB.createDao(Ec2Mapping.class, this).createOrUpdate(m);
            }

            // Same for mapping filters list (or add any new ones added for existing mappings)
            for (Ec2Filter f : adapter.getFilters()) {
                DB.createDao(Ec2Filter.class, this).createOrUpdate(f);
            }

            // Now group mappings
            for (Ec2GroupMapping gm : adapter.getGroupMappings()) {
                DB.createDao(Ec2GroupMapping.class, this).createOrUpdate(gm);
            }

        } catch (SQLException e) {
            e.printStackTrace();
            showToast(R.string.could_not_save);
            return;
        }

        // Remove mappings and groups list
        try {
            // Deletions run only after every upsert has succeeded.
            for (Ec2Mapping m : adapter.getRemovedMappings()) {
                m.profile = adapter.getProfile();
                DB.createDao(Ec2Mapping.class, this).delete(m);
            }

            // Same for mapping filters list (or remove any that are no longer associated with a mapping)
            for (Ec2Filter f : adapter.getRemovedFilters()) {
                DB.createDao(Ec2Filter.class, this).delete(f);
            }

            // Now group mappings
            for (Ec2GroupMapping gm : adapter.getRemovedGroupMappings()) {
                DB.createDao(Ec2GroupMapping.class, this).delete(gm);
            }

        } catch (SQLException e) {
            showToast(R.string.could_not_save);
            return;
        }

        // When profile is saved, close window
        finish();

    }

    public void showToast(int message) {
        Toast.makeText(this, getString(message), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPinCancelled() {}
}
