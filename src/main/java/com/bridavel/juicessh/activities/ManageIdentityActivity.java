/*
 * Hosts a ManageIdentityFragment that creates or edits an Identity, and reports the outcome to the
 * caller. On first creation it loads the identity named by an "identity_id" UUID extra, using a
 * new Identity when extras are absent or the query throws, and adds the fragment to the container.
 * On recreation it finds the existing fragment instead. Either way it attaches a listener that
 * finishes with RESULT_OK plus the identity id, or with RESULT_CANCELED. The save menu item calls
 * the fragment's saveIdentity.
 */
package com.bridavel.juicessh.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.fragments.ManageIdentityFragment;
import com.bridavel.juicessh.models.Identity;
import com.bridavel.util.SessionedFragmentActivity;

import java.sql.SQLException;
import java.util.UUID;

public class ManageIdentityActivity extends SessionedFragmentActivity {

    /**
     * Hosted fragment, assigned by both branches of setupContent and read by the save menu
     * handler.
     */
    public ManageIdentityFragment identityFragment;

    @Override
    public void setupContent(Bundle savedInstanceState) {

        setContentView(R.layout.activity_manage_identity);

        // The fragment is built only on first creation. After recreation the fragment manager
        // restores it (the fragment retains its instance) and it is looked up again below.
        if (savedInstanceState == null) {
            Identity identity;

            try {
                Bundle extras = getIntent().getExtras();
                // With no extras at all this throws a NullPointerException, which the outer catch
                // turns into a new Identity.
                if (extras.containsKey("identity_id")) {
                    try {
                        UUID id = (UUID) extras.get("identity_id");
                        identity = DB.createDao(Identity.class, this).queryForId(id);
                        // Set the toolbar title to edit
                        getSupportActionBar().setTitle(R.string.edit_identity);
                    } catch (SQLException e) {
                        identity = new Identity();
                    }
                } else {
                    identity = new Identity();
                }
            } catch (NullPointerException e) {
                identity = new Identity();
            }

            identityFragment = new ManageIdentityFragment();
            identityFragment.setIdentity(identity);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, identityFragment);
            transaction.commit();
        } else {
            identityFragment = (ManageIdentityFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
            // The listener is attached on every creation, including recreation, because the
            // restored fragment must report back to the current activity instance.
            identityFragment.setListener(new ManageIdentityFragment.OnIdentityDialogCompleteListener() {
                @Override
                public void onIdentitySaved(Identity identity) {
                    // The caller reads the saved identity's id from "identity_id".
                    setResult(RESULT_OK, new Intent().putExtra("identity_id", identity.id));
                    finish();
                }

                @Override
                public void onCancel() {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
    }

    @Override
    public void onPinCancelled() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_manage_identity, menu);


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save:
                // The fragment reference is checked before saving, so a menu tap with no fragment
                // does nothing.
                if (identityFragment != null) {
                    identityFragment.saveIdentity();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
