/*
 * Form for creating or editing a PortForward: name, connection, mode, ports, host and two
 * checkboxes. setupContent binds the views and wires the mode spinner so that each selection
 * changes which rows are shown. It then tries to load the forward named by the "id" UUID extra
 * into the fields; missing extras, a missing id or a missing record end in a new PortForward.
 * savePortForward copies the fields back, checks them with PortForward.validate and stores the
 * forward with createOrUpdate. The save menu item triggers it.
 */
package com.bridavel.juicessh.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.bridavel.ConnectionSpinnerAdapter;
import com.bridavel.Logger;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.PortForward;
import com.bridavel.ModeSpinnerAdapter;
import com.bridavel.util.SessionedActivity;

import java.sql.SQLException;
import java.util.UUID;

/**
 * Create or edit a port forward
 */
public class ManagePortForwardActivity extends SessionedActivity {

    public Spinner modeSpinner;
    public Spinner connectionSpinner;
    public CheckBox openInBrowserBox;
    public CheckBox useAsProxyBox;
    public PortForward portForward;
    public TableRow localPortRow;
    public TableRow remotePortRow;
    public TableRow hostRow;
    public TableRow tunnelRow;
    public TableRow dynamicRow;
    public TextView nameView;
    public TextView localPortView;
    public TextView hostView;
    public TextView remotePortView;

    @Override
    public void setupContent(Bundle savedInstanceState) {

        setContentView(R.layout.activity_manage_localforward);
        nameView = (TextView) findViewById(R.id.name);
        connectionSpinner = (Spinner) findViewById(R.id.connection);
        modeSpinner = (Spinner) findViewById(R.id.mode);

        localPortView = (TextView) findViewById(R.id.localport);
        hostView = (TextView) findViewById(R.id.host);
        remotePortView = (TextView) findViewById(R.id.remoteport);

        openInBrowserBox = (CheckBox) findViewById(R.id.openinbrowser);
        useAsProxyBox = (CheckBox) findViewById(R.id.useasproxy);

        localPortRow = (TableRow) findViewById(R.id.localport_row);
        remotePortRow = (TableRow) findViewById(R.id.remoteport_row);
        hostRow = (TableRow) findViewById(R.id.host_row);
        tunnelRow = (TableRow) findViewById(R.id.tunnel_row);
        dynamicRow = (TableRow) findViewById(R.id.dynamic_row);

        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int
                    position,
                                       long id) {
                // The mode adapter's selected item is cast to int and used directly as the mode
                // constant.
                setModeVisibility((int) modeSpinner.getSelectedItem());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                // With nothing selected, the layout for local mode is shown.
                setModeVisibility(PortForward.MODE_LOCAL);
            }

        });

        ModeSpinnerAdapter modeSpinnerAdapter = new ModeSpinnerAdapter(this);
        ConnectionSpinnerAdapter connectionCursorAdapter = new ConnectionSpinnerAdapter(ManagePortForwardActivity.this, null, false);

        modeSpinner.setAdapter(modeSpinnerAdapter);
        connectionSpinner.setAdapter(connectionCursorAdapter);

        // load the port forward being edited
        try {
            Bundle extras = getIntent().getExtras();

            // Null extras, a missing "id" or a missing record (queryForId giving null, then
            // portForward.connection throwing) all land in the NullPointerException catch below.
            UUID id = (UUID) extras.get("id");
            Logger.error("PortForwardActivity", "Loading forward: " + id.toString());

            portForward = DB.createDao(PortForward.class, this)
                    .queryForId(id);
            // The connection is reloaded so getPosition can match it in the spinner.
            portForward.connection.reload();

            nameView.setText(portForward.name);
            localPortView.setText(String.valueOf(portForward.localPort));
            hostView.setText(portForward.host);
            remotePortView.setText(String.valueOf(portForward.remotePort));
            openInBrowserBox.setChecked(portForward.openInBrowser);
            useAsProxyBox.setChecked(portForward.useAsProxy);

            // Select the forward's connection in the spinner
            int pos = connectionCursorAdapter.getPosition(portForward.connection);
            if (pos > -1) {
                connectionSpinner.setSelection(pos);
            }

            // The stored mode is used as the spinner position, so mode constants must equal their
            // positions in ModeSpinnerAdapter.
            modeSpinner.setSelection(portForward.mode);

            // Set the toolbar title to edit
            getSupportActionBar().setTitle(R.string.edit_port_forward);

        } catch (SQLException e) {
            portForward = new PortForward();
            e.printStackTrace();
        } catch (NullPointerException | IllegalArgumentException e) {
            // this is fine - we have an empty TextView and no ID so we must be creating
            portForward = new PortForward();
        }


    }

    /**
     * Copies every field into portForward, then validates and saves; on a bad port or a validation
     * message it returns early and the activity stays open.
     */
    public void savePortForward() {
        try {
            portForward.name = nameView.getText().toString();
            portForward.connection = (Connection) connectionSpinner.getSelectedItem();
            portForward.host = hostView.getText().toString();
            // An empty port field keeps the previous value. A non-numeric one throws, and the save
            // stops with a toast.
            if (localPortView.getText().length() > 0) {
                portForward.localPort = Integer.parseInt(localPortView.getText().toString());
            }
            if (remotePortView.getText().length() > 0) {
                portForward.remotePort = Integer.parseInt(remotePortView.getText().toString());
            }
            portForward.mode = (int) modeSpinner.getSelectedItem();
            portForward.openInBrowser = openInBrowserBox.isChecked();
            portForward.useAsProxy = useAsProxyBox.isChecked();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Toast.makeText(this,
                    "Port must be a number",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        String err;
        // validate returns null when the forward is acceptable, otherwise an error message that is
        // shown in a toast.
        if ((err = portForward.validate(this)) != null) {
            // validation has gone wrong
            Toast.makeText(this,
                    err,
                    Toast.LENGTH_SHORT).show();
        } else {
            try {
                DB.createDao(PortForward.class, this)
                        .createOrUpdate(portForward);
                // RESULT_OK is set only after a successful write, but the activity finishes
                // whether or not the write succeeded.
                setResult(RESULT_OK);
            } catch (SQLException e) {
                Logger.error("PortForwardActivity",
                        "Unable to save port forward: " + e.getMessage());
            }

            finish();
        }
    }

    /**
     * Local and remote modes show the port and host rows and hide the tunnel and dynamic rows;
     * socks hides ports and host and shows the dynamic row, leaving the tunnel row as it was; any
     * other value changes nothing.
     */
    public void setModeVisibility(int mode) {
        switch (mode) {
            case PortForward.MODE_LOCAL:
            case PortForward.MODE_REMOTE:
                tunnelRow.setVisibility(View.GONE);
                localPortRow.setVisibility(View.VISIBLE);
                remotePortRow.setVisibility(View.VISIBLE);
                hostRow.setVisibility(View.VISIBLE);
                dynamicRow.setVisibility(View.GONE);
                break;
            case PortForward.MODE_SOCKS:
                localPortRow.setVisibility(View.GONE);
                remotePortRow.setVisibility(View.GONE);
                hostRow.setVisibility(View.GONE);
                dynamicRow.setVisibility(View.VISIBLE);
                break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_manage_port_forward, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save:
                savePortForward();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPinCancelled() {
    }
}
