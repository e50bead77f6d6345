/*
 * Provides the form for creating a new saved connection or editing an existing one and stores the
 * result in the database. setupContent builds the form, fills it from the stored connection when a
 * connection_id extra is given, and shows or hides rows to match the chosen type. saveConnection
 * checks the input for the chosen type, writes the connection, then its identity link, then its
 * group memberships, and returns the connection id. The connection and identity fields hold the
 * state these methods share. reloadIdentities refills the identity spinner without losing the
 * selection, and onActivityResult selects an identity created on the identity screen.
 */
package com.bridavel.juicessh.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.bridavel.BackspaceAdapter;
import com.bridavel.ConnectionSpinnerAdapter;
import com.bridavel.ItemSelectorRow;
import com.bridavel.ItemSelector;
import com.bridavel.Logger;
import com.bridavel.PagedListAdapter;
import com.bridavel.ProtocolAdapter;
import com.bridavel.SnippetAdapter;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Config;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.ConnectionGroup;
import com.bridavel.juicessh.models.ConnectionGroupMembership;
import com.bridavel.juicessh.models.Identity;
import com.bridavel.juicessh.models.Snippet;
import com.bridavel.util.NewGroupPrompt;
import com.bridavel.util.SessionedActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Activity used by the user to create a new connection OR to amend an existing connection
 *
 */
public class ManageConnectionActivity extends SessionedActivity {
	/**
	 * Filled from the stored connection when editing; saveConnection reads them back.
	 */
	public EditText nicknameInput, addressInput, portInput;

	public Spinner identitySpinner, viaSpinner, typeSpinner, backspaceSpinner, snippetSpinner;

	public TableRow snippetRow, addressRow, portRow, identityRow, advancedRow;

	public EditText moshCommandInput;

	public ProtocolAdapter typeAdapter;
	public ConnectionSpinnerAdapter viaAdapter;

	public SnippetAdapter snippetAdapter;

	public BackspaceAdapter backspaceAdapter;

	public ItemSelector<ConnectionGroup> groupPicker;

	public ItemSelectorRow<ConnectionGroup> groupAdapter = null;

	/**
	 * Starts as an unsaved Connection and is replaced by the stored one when editing. The type
	 * spinner listener changes its type, and saveConnection overwrites every edited field before
	 * writing it.
	 */
	public Connection connection = new Connection();
    
    /**
     * Holds the edited connection's identity so reloadIdentities can reselect it. For SSH and
     * Mosh, saveConnection replaces it with the spinner's choice before linking it.
     */
    public Identity identity = new Identity();

	@Override
	public void setupContent(Bundle savedInstanceState) {

		setContentView(R.layout.activity_manage_connection);

		LinearLayout mainContainer = (LinearLayout) findViewById(R.id.main_container);
		
		
		addressRow = (TableRow) findViewById(R.id.address_row);
		portRow = (TableRow) findViewById(R.id.port_row);
		identityRow = (TableRow) findViewById(R.id.identity_row);
		snippetRow = (TableRow) findViewById(R.id.snippet_row);
		

		nicknameInput = (EditText) findViewById(R.id.nickname_input);
		addressInput = (EditText) findViewById(R.id.address_input);
		portInput = (EditText) findViewById(R.id.port_input);

		viaSpinner = (Spinner) findViewById(R.id.via_spinner);
		// Built without a connection for a new entry, then rebuilt with the loaded connection when
		// editing.
		viaAdapter = new ConnectionSpinnerAdapter(this,null,true);
		viaSpinner.setAdapter(viaAdapter);

		snippetSpinner = (Spinner) findViewById(R.id.snippet_spinner);
		snippetAdapter = new SnippetAdapter(this);
		snippetSpinner.setAdapter(snippetAdapter);

		backspaceSpinner = (Spinner) findViewById(R.id.backspace_spinner);
		backspaceAdapter = new BackspaceAdapter(this);
		backspaceSpinner.setAdapter(backspaceAdapter);

		identitySpinner = (Spinner) findViewById(R.id.identity_spinner);


		// Starts with an empty list; reloadIdentities fills it later.
		identitySpinner.setAdapter(new PagedListAdapter(this, new ArrayList<Identity>()));
		identitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// The last entry opens the screen for adding a new identity
				if(position == parent.getAdapter().getCount() - 1){
					Intent i = new Intent(ManageConnectionActivity.this, ManageIdentityActivity.class);
					// Request code 2 is the one onActivityResult reads an identity_id from.
					startActivityForResult(i,2);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		advancedRow = (TableRow) findViewById(R.id.advanced_row);
		moshCommandInput = (EditText) findViewById(R.id.mosh_command_input);
		// Config default for the Mosh server command. When editing, a non-empty per-connection
		// command replaces it. saveConnection stores null when the text still equals this default.
		moshCommandInput.setText(Config.getValue("mosh:mosh-server", this));

		groupPicker = new ItemSelector<ConnectionGroup>(this);
		groupPicker.setLabel(getString(R.string.add_group));
		groupPicker.init();
		groupPicker.setOnAddClickListener(addGroupListener);

		mainContainer.addView(groupPicker);

		// getExtras can be null when there are no extras; the outer catch swallows the resulting
		// NullPointerException, so the form stays blank for a new connection.
		Bundle extras = getIntent().getExtras();
		try {
			if (extras.containsKey("connection_id")) {
				UUID id = (UUID) extras.get("connection_id");

				try {
					// A null result makes the field reads below throw NullPointerException, which
					// the inner catch turns into a cancelled result.
					this.connection = (Connection) DB.createDao(Connection.class, this).queryForId(id);

					viaAdapter = new ConnectionSpinnerAdapter(this, connection,true);
					viaSpinner.setAdapter(viaAdapter);

					nicknameInput.setText(this.connection.nickname);
					addressInput.setText(this.connection.address);
					portInput.setText(String.valueOf(this.connection.port));

					if (this.connection.moshCommand != null && this.connection.moshCommand.length() > 0)
						moshCommandInput.setText(this.connection.moshCommand);

					this.identity = this.connection.getIdentity(this);

					// reload() is called to get the referenced snippet. A position of -1 means the
					// adapter lacks it, so the spinner keeps its default.
					if (this.connection.snippet != null && this.connection.snippet.reload() != null) {
						int snippetPosition = snippetAdapter.getPosition(this.connection.snippet.reload());
						if (snippetPosition > -1)
							snippetSpinner.setSelection(snippetPosition);
					}

					// The backspace mode is stored as a spinner position by saveConnection, so it
					// is restored as a position directly; negative values keep the default.
					if (this.connection.backspaceMode > -1) {
						backspaceSpinner.setSelection(this.connection.backspaceMode);
					}

					if (this.connection.via != null && this.connection.via.reload() != null) {
						int viaPosition = viaAdapter.getPosition(this.connection.via.reload());
						if (viaPosition > -1)
							viaSpinner.setSelection(viaPosition);
					}

					getSupportActionBar().setTitle(R.string.edit_connection);

					selectGroups(connection);
				} catch (SQLException e) {
					// Returning here skips the type spinner setup for an activity that is already
					// finishing.
					setResult(RESULT_CANCELED, new Intent());
					finish();
					return;
				} catch (NullPointerException e) {
					setResult(RESULT_CANCELED, new Intent());
					finish();
					return;
				}
			}
		} catch (NullPointerException e) {

		}

		typeSpinner = (Spinner) findViewById(R.id.type_spinner);
		typeAdapter = new ProtocolAdapter(this);

		typeSpinner.setAdapter(typeAdapter);

		// For a new connection this selects the type that a fresh Connection starts with; the
		// listener below then runs for that selection and sets which rows are visible.
		int typeSelectionPosition = typeAdapter.getPosition(connection.type);
		typeSpinner.setSelection(typeSelectionPosition);

		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Show only the rows that apply to the chosen connection type
				switch ((int) typeAdapter.getItemId(position)) {
					case Connection.TYPE_SSH:
						connection.type = Connection.TYPE_SSH;

						addressRow.setVisibility(View.VISIBLE);
						portRow.setVisibility(View.VISIBLE);
						identityRow.setVisibility(View.VISIBLE);
						snippetRow.setVisibility(View.VISIBLE);
						advancedRow.setVisibility(View.GONE);
						
						break;
					case Connection.TYPE_MOSH:
						connection.type = Connection.TYPE_MOSH;
						
						addressRow.setVisibility(View.VISIBLE);
						portRow.setVisibility(View.VISIBLE);
						identityRow.setVisibility(View.VISIBLE);
						snippetRow.setVisibility(View.VISIBLE);
						advancedRow.setVisibility(View.VISIBLE);

						break;
					case Connection.TYPE_LOCAL:
						connection.type = Connection.TYPE_LOCAL;
						
						addressRow.setVisibility(View.GONE);
						portRow.setVisibility(View.GONE);
						identityRow.setVisibility(View.GONE);
						snippetRow.setVisibility(View.GONE);
						advancedRow.setVisibility(View.GONE);
						
						break;
					case Connection.TYPE_TELNET:
						connection.type = Connection.TYPE_TELNET;
						
						addressRow.setVisibility(View.VISIBLE);
						portRow.setVisibility(View.VISIBLE);
						identityRow.setVisibility(View.GONE);
						snippetRow.setVisibility(View.GONE);
						advancedRow.setVisibility(View.GONE);
						break;
					// Unknown ids leave the rows and connection.type unchanged.
					default:
						break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

    /**
     * Indicates the user is trying to connect
     */
	public void connect(View view) {
		// Only saves; saveConnection sets the result and finishes.
		saveConnection();
	}

	@Override
	public void onPinCancelled() {
		// Refreshes the identity spinner, then replaces the group picker's items with every stored
		// group. A SQLException leaves the picker as it was.
		reloadIdentities();

		// Load the groups
		try {
			@SuppressWarnings("unchecked")
			List<ConnectionGroup> possibleGroups = DB.createDao(ConnectionGroup.class, this).queryForAll();

			groupPicker.setItems(possibleGroups);
		} catch (SQLException e) {
		}
	}

	/**
	 * Opens a name prompt for a new group. A group whose insert succeeds is added to the picker
	 * and selected on the row that was clicked.
	 */
	public ItemSelector.ItemSelectorListener addGroupListener = new ItemSelector.ItemSelectorListener() {
		@Override
		public void onAddClick(View v) {

			NewGroupPrompt ngp = new NewGroupPrompt(ManageConnectionActivity.this, new NewGroupPrompt.PromptListener() {

				public ItemSelectorRow<ConnectionGroup> pickerAdapter;

				{
					// The view passed to the add listener is cast to its selector row so the new
					// group can be selected, or the picker reset, once the prompt closes.
					pickerAdapter = (ItemSelectorRow<ConnectionGroup>) v;
				}

				@Override
				public void onNameEntered(String name) {

					// When the insert fails, a toast is shown and the picker is not touched.
					ConnectionGroup group = new ConnectionGroup(name);

					try {
						DB.createDao(ConnectionGroup.class, ManageConnectionActivity.this).create(group);
					} catch (SQLException e) {
						Logger.error("ManageConnectionActivity", "Could not save connection group");
						e.printStackTrace();
						Toast.makeText(ManageConnectionActivity.this, getString(R.string.failed_group), Toast.LENGTH_SHORT).show();
						return;
					}

					try {
						List<ConnectionGroup> connectionGroups = DB.createDao(ConnectionGroup.class, ManageConnectionActivity.this).queryForAll();

						ConnectionGroup newGroup = null;
						for (ConnectionGroup cg : connectionGroups) {
							// The re-queried list holds new instances, so the group is matched by
							// id to select the instance the picker now holds.
							if (cg.id.equals(group.id)) {
								newGroup = cg;
								break;
							}
						}

						groupPicker.setItems(connectionGroups);

						if (newGroup != null)
							pickerAdapter.selectItem(newGroup);

					} catch (SQLException e) {
					}
				}

				@Override
				public void onCancel() {
					try {
						// Resets the row to its first entry. A NullPointerException, for example
						// after pickerAdapter was already cleared, is ignored.
						pickerAdapter.spinner.setSelection(0);
						pickerAdapter = null;
					} catch (NullPointerException e) {

					}
				}

			});

			ngp.setNameRequired(true);

			// Prevents showing the dialog on an activity that is closing.
			if (!isFinishing())
				ngp.show();

		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Codes 1 and 2 share the result handling. Only 2 reads an identity, and the finally block
		// clears groupAdapter whenever the result is OK.
		switch (requestCode) {
			case 1:
			case 2:
				switch (resultCode) {
					case RESULT_OK:
						try {
							if (requestCode == 2) {
							try {
								// A null intent or null extras throw NullPointerException, which
								// is caught below so nothing is selected.
								Bundle extras = intent.getExtras();

								if (extras.containsKey("identity_id")) {
									UUID id = (UUID) intent.getExtras().get("identity_id");

									Identity identity;
									try {
										identity = (Identity) DB.createDao(Identity.class, this).queryForId(id);

										reloadIdentities();
										int newPosition = -1;
										// Stops before the last adapter entry, the add entry, so
										// only real identities are matched. With 3 identities the
										// count is 4 and i runs from 0 to 2.
										for (int i = 0; i < identitySpinner.getAdapter().getCount() - 1; i++) {
											if (((Identity) identitySpinner.getAdapter().getItem(i)).id.equals(identity.id)) {
												newPosition = i;
												break;
											}
										}
										if (newPosition != -1)
											identitySpinner.setSelection(newPosition);
									} catch (SQLException e) {
									}
								}
							} catch (NullPointerException e) {

							}
							}
						} finally {

							groupAdapter = null;

						}
						break;
					case RESULT_CANCELED:
						try {
							// On cancel the remembered row goes back to its first entry. A null
							// groupAdapter throws NullPointerException, which is ignored.
							groupAdapter.spinner.setSelection(0);
							groupAdapter = null;
						} catch (NullPointerException e) {

						}
						break;
				}
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		super.onCreateOptionsMenu(m);

		getMenuInflater().inflate(R.menu.manage_connection, m);

		// Returning true shows the inflated save action.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		switch (mi.getItemId()) {
			case R.id.action_save:
				saveConnection();
			break;
			default:
				// Other items go to the superclass; the save action returns true after saving.
				return super.onOptionsItemSelected(mi);
		}
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();

	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

    /**
     * Select the groups which should be chosen based on the group memberships for this connection
     */
	public final void selectGroups(Connection connection) {
		try {
			List<ConnectionGroup> availableGroups = DB.createDao(ConnectionGroup.class, this).queryForAll();

			// Memberships are looked up by the connection_id column.
			List<ConnectionGroupMembership> cgmList = DB.createDao(ConnectionGroupMembership.class, this).queryForEq("connection_id", connection.id);

			List<ConnectionGroup> selectedGroups = new ArrayList<ConnectionGroup>();

			// Each membership's group is matched by id to an instance in availableGroups, so the
			// picker gets selections from its own item list.
			for (ConnectionGroupMembership cgM : cgmList)
				for (ConnectionGroup cg : availableGroups)
					if (cgM.group.reload().id.equals(cg.id)) {
						selectedGroups.add(cg);
						break;
					}

			groupPicker.setItems(availableGroups, selectedGroups);

		} catch (SQLException e) {
		}
	}

    /**
     * Saves the connection and closes this activity if the user is happy
     * with everything.
     */
	public void saveConnection() {

        @SuppressWarnings("unchecked")
		Spinner identitySpinner = (Spinner) findViewById(R.id.identity_spinner);

		// An empty or non-numeric port, such as "abc", makes parseInt throw, and 22 is kept for
		// every type.
		int port = 22;
		try {
			port = Integer.parseInt(portInput.getText().toString());
		} catch (NumberFormatException e) {
			// Use default port 22
		}

        String address = addressInput.getText().toString().trim();
    	// Reads the type again from the spinner item id, overriding whatever the listener set.
    	connection.type = (int) typeSpinner.getSelectedItemId();

        // SSH and Mosh have no break, so after the identity check they fall through to the Telnet
        // address checks. Local connections skip all validation.
        switch (connection.type) {
            case Connection.TYPE_SSH:
            case Connection.TYPE_MOSH:{
			
				// Storing null when the text equals the Config default leaves the connection
				// without its own command.
				if(connection.type == Connection.TYPE_MOSH){
					if(moshCommandInput.getText().toString().equals(Config.getValue("mosh:mosh-server",this)))
						connection.moshCommand = null;
					else
						connection.moshCommand = moshCommandInput.getText().toString();
				}
				
                try {
                    // An empty adapter is turned into a NullPointerException so it gets the same
                    // "identity required" toast as a failed lookup.
                    if(((PagedListAdapter) identitySpinner.getAdapter()).size() == 0)
                        throw new NullPointerException();

                    identity = (Identity) identitySpinner.getAdapter().getItem(identitySpinner.getSelectedItemPosition());
                } catch (NullPointerException e) {
                    Toast.makeText(this, R.string.identity_required, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            case Connection.TYPE_TELNET:{
				if(address.isEmpty()){
					Toast.makeText(this, R.string.address_required, Toast.LENGTH_SHORT).show();
					return;
				} 
				
				if(!Connection.isValidHost(address)){
					Toast.makeText(this, R.string.address_invalid, Toast.LENGTH_SHORT).show();
					return;
				}
            }
        }

        // The connection is written before setIdentity and the membership writes, so those links
        // refer to a stored row.
        try {
            this.connection.nickname = ((TextView) this.findViewById(R.id.nickname_input)).getText().toString().trim();
            this.connection.address = address.trim();
            this.connection.port = port;
			// Via and snippet come straight from the spinner items, and backspace mode as a
			// position, matching how setupContent restores them.
			this.connection.via = (Connection) this.viaSpinner.getSelectedItem();
            this.connection.snippet = (Snippet) this.snippetSpinner.getSelectedItem();
			this.connection.backspaceMode = this.backspaceSpinner.getSelectedItemPosition();

            DB.createDao(Connection.class, this).createOrUpdate(connection);

            this.connection.setIdentity(this.identity, this);

            // The existing memberships are loaded once and used both to reuse rows for groups that
            // stay selected and to find rows for groups that were dropped.
            List<ConnectionGroupMembership> memberships = DB.createDao(ConnectionGroupMembership.class, this).queryForEq("connection_id", connection.id);
			
			List<ConnectionGroup> newGroups = new ArrayList<ConnectionGroup>();

            for (ConnectionGroup group : groupPicker.getSelectedItems()) {
				ConnectionGroupMembership groupMembership = new ConnectionGroupMembership();
                
                // Reusing the stored membership of an equal group makes createOrUpdate update it
                // instead of adding a duplicate. Without a match, a new membership is created.
                for(ConnectionGroupMembership cgm : memberships)
					if(cgm.group.reload().equals(group))
						groupMembership = cgm;
                
                groupMembership.group = group;
                groupMembership.connection = this.connection;

                DB.createDao(ConnectionGroupMembership.class, this).createOrUpdate(groupMembership);
				newGroups.add(group);
            }
			
			// Remove memberships of groups that are no longer selected
			for(ConnectionGroupMembership cgm : memberships){
				boolean groupExists = false;
				
				for(ConnectionGroup group : newGroups)
					if(cgm.group.reload().equals(group)) {
						groupExists = true;
						break;
					}
				
				if(!groupExists)
					DB.createDao(ConnectionGroupMembership.class, this).delete(cgm);
					
			}

            Intent result = new Intent();
            // Returns the saved connection's id to the caller.
            result.putExtra("id", connection.id);

            setResult(RESULT_OK, result);

            finish();
        } catch (SQLException e) {
            // Any SQLException in the writes ends the screen with RESULT_CANCELED.
            e.printStackTrace();
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
	}

	public final void reloadIdentities() {

		@SuppressWarnings("unchecked")
		Spinner identitySpinner = (Spinner) findViewById(R.id.identity_spinner);
		PagedListAdapter identityAdapter = (PagedListAdapter) identitySpinner.getAdapter();

		// The current selection is recorded before the list is replaced.
		int currentPosition = identitySpinner.getSelectedItemPosition();
		// The last position is the add entry. If it was selected, for example while the identity
		// screen was open, the spinner goes back to 0 afterwards.
		boolean wasAdd = false;
		if (currentPosition == identityAdapter.getCount() - 1)
			wasAdd = true;

		Identity currentlySelected = null, currentView = this.identity;

		// Positions 0 and -1, the add entry and an empty adapter are not recorded, so those cases
		// fall back to this.identity.
		if (currentPosition != 0 && currentPosition != -1 && currentPosition != identityAdapter.getCount() - 1 && !identityAdapter.isEmpty()) // User selected something
			currentlySelected = (Identity) identityAdapter.getItem(identitySpinner.getSelectedItemPosition());

		List<Identity> identities;
		try {
			identities = DB.createDao(Identity.class, this).queryForAll();

			// Identities are sorted with their natural ordering before they replace the adapter's
			// items. A SQLException leaves the old items in place.
			Collections.sort(identities);

			identityAdapter.clearItems();
			identityAdapter.addItems(identities);
			identityAdapter.notifyDataSetChanged();
		} catch (SQLException ex) {
		}

		// Order of preference: position 0 after the add entry, then the user's earlier choice,
		// then the connection's identity. If none matches, the selection is left as it is.
		if (identityAdapter.size() > 0) {
			int oldSelection = -1, oldView = -1;

			for (int i = 0; i < identityAdapter.getCount() - 1; i++) {
				Identity idE = (Identity) identityAdapter.getItem(i);

				if (currentlySelected != null && idE.id.equals(currentlySelected.id))
					oldSelection = i;

				if (currentView != null && idE.id.equals(currentView.id))
					oldView = i;
			}

			if (wasAdd)
				identitySpinner.setSelection(0);
			else
				if (oldSelection != -1)
					identitySpinner.setSelection(oldSelection);
				else
					if (oldView != -1)
						identitySpinner.setSelection(oldView);
		}

	}
}
