/*
 * Edits one team: its name, its password and its members. setupContent loads the team named by the
 * "id" extra or starts a new one, and onPinCancelled then fills the member selector from stored
 * users and existing memberships. Members known only by email are shown as placeholder users with
 * a null id. The password dialog sets passUpdated, which saveTeam requires along with a name
 * before it writes the team, reconciles memberships against the selection, starts a sync and
 * returns the team id as the activity result. The team field is state shared by all these paths.
 */
package com.bridavel.juicessh.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bridavel.Crypto;
import com.bridavel.Hasher;
import com.bridavel.ItemSelector;
import com.bridavel.Logger;
import com.bridavel.SessionManager;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Team;
import com.bridavel.juicessh.models.TeamEncryption;
import com.bridavel.juicessh.models.TeamMembership;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.services.CloudSync;
import com.bridavel.util.EmailPrompt;
import com.bridavel.util.PasswordPrompt;
import com.bridavel.util.SessionedActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class ManageTeamActivity extends SessionedActivity {
	public static String TAG = "ManageTeamActivity";

	/**
	 * The team being edited; it is never null once setupContent has finished, because every failed
	 * lookup falls back to a new Team.
	 */
	public Team team;

	public LinearLayout memberContainer;
	public EditText teamNameField;
	public ImageButton passwordButton;
	public TextView passwordStatusView;
	
	/**
	 * Keeps two lists: allItems holds every user that can be picked, and the selected items are
	 * the subset that saveTeam turns into memberships.
	 */
	public ItemSelector<User> memberSelector;

	@Override
	public void setupContent(Bundle savedInstanceState) {
		setContentView(R.layout.activity_manage_team);
		
		teamNameField = (EditText)findViewById(R.id.team_name);
		memberContainer = (LinearLayout)findViewById(R.id.member_container);
		memberSelector = new ItemSelector<User>(this);
		memberSelector.init();
		memberSelector.setAddButtonText(getResources().getString(R.string.new_member));
		memberSelector.setOnAddClickListener(addMemberListener);
		
		passwordButton = (ImageButton)findViewById(R.id.new_password_button);
		passwordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setPasswordDialogue(view);
			}
		});	
		passwordStatusView = (TextView)findViewById(R.id.password_status_text);
		

		memberContainer.addView(memberSelector);

		Bundle extras = getIntent().getExtras();
		try {		
			// extras is null when the activity is started without extras; the resulting NPE is
			// caught below and yields a new team, as does an id with no stored row or a database
			// error.
			if (extras.containsKey("id")) {
				UUID teamId = (UUID)extras.get("id");
				team = DB.createDao(Team.class, this).queryForId(teamId);
				
				if (team == null) {
					team = new Team();
				} else {
					teamNameField.setText(team.name);
					// Shows when the stored password was last set, as the updated label followed
					// by a relative span such as "3 days ago".
					passwordStatusView.setText(getResources().getString(R.string.updated_status_text) + " " + DateUtils.getRelativeTimeSpanString(team.passUpdated));
				}
			} else {
				team = new Team();
			}
		} catch (NullPointerException npe) {
			team = new Team();
		} catch (SQLException e) {
			team = new Team();
		}
	}
	
	
	@Override
	public void onPinCancelled() {
		
		
		// The selector is filled only after a session exists, because the logged-in user must be
		// known to keep them out of both lists.
		SessionManager.ensureSession(this, new SessionManager.SessionCallback() {
			@Override
			public void onSuccess(User user) {
				super.onSuccess(user);
				try {									
					List<User> allUsers = DB.createDao(User.class, ManageTeamActivity.this).queryForAll();
					List<User> teamUsers = new ArrayList<User>();			
					

					// build team user members list
					List<TeamMembership> teamMemberships = DB.createDao(TeamMembership.class, ManageTeamActivity.this).queryForEq("team_id", team);
					for (TeamMembership m : teamMemberships) {
						// A membership with no user link, or whose user no longer loads, becomes a
						// placeholder user with a null id and the email as its name. It is added
						// to both lists so it shows as selected.
						if (m.user == null || (m.user != null && m.user.reload() == null)) {
							// There isn't a user with this email (yet!)

							User fakeUser = new User();
							fakeUser.id = null;
							fakeUser.name = m.email;
							fakeUser.email = m.email;

							teamUsers.add(fakeUser);
							allUsers.add(fakeUser);
						} else {
							// Otherwise, the stored user with the same id string is marked
							// selected, so the selection holds the same object as allUsers.
							for (User u : allUsers) {
								if (u.id.toString().equals(m.user.reload().id.toString())) {
									teamUsers.add(u);
								}
							}
						}
					}

					// trim the logged in user from the lists
					Iterator<User> ui = allUsers.iterator();
					// The logged-in user is removed because saveTeam always adds them back itself.
					// Placeholders have a null id and throw in the comparison, and the empty catch
					// keeps them in the list.
					while(ui.hasNext()) {	
						try {
							User u = ui.next();
							if (u.id.toString().equals(user.id.toString())) {
								ui.remove();
							}
						} catch(NullPointerException npe) {
							
						}
					}
					
					ui = teamUsers.iterator();
					while(ui.hasNext()) {	
						try {
							User u = ui.next();
							if (u.id.toString().equals(user.id.toString())) {
								ui.remove();
							}
						} catch(NullPointerException npe) {
							
						}
					}
					
				    memberSelector.setItems(allUsers, teamUsers);		
				} catch (SQLException sqle) {
					Logger.error(TAG, "Failed to populate team selections: " + sqle.getMessage());
				}
		     }
		 });
	}
		
	
	
	public void saveTeam() {
		if (teamNameField.getText().toString().isEmpty()) {
			Toast.makeText(ManageTeamActivity.this, getString(R.string.no_name), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// passUpdated stays 0 until the password dialog accepts a non-empty valid password, so a
		// team cannot be saved without one.
		if (team.passUpdated < 1) {
			Toast.makeText(ManageTeamActivity.this, getString(R.string.no_password), Toast.LENGTH_SHORT).show();
			return;
		}
		
		SessionManager.ensureSession(this, new SessionManager.SessionCallback() {
			@Override
			public void onSuccess(User user) {
				super.onSuccess(user);

				try {
					team.name = teamNameField.getText().toString();
					// The team row is written before memberships are read or written, since both
					// queries and new memberships are keyed by this team.
					DB.createDao(Team.class, ManageTeamActivity.this).createOrUpdate(team);

					List<TeamMembership> teamMemberships = DB.createDao(TeamMembership.class, ManageTeamActivity.this).queryForEq("team_id", team);
					List<TeamMembership> allTeamMemberships = new ArrayList<TeamMembership>();
					
					ArrayList<User> teamUsers = memberSelector.getSelectedItems();
					// The logged-in user goes first because the selector lists never contain them.
					teamUsers.add(0, user); // add ourselves
					
					// Create or update a membership for each selected member
					for (User u : teamUsers) {
		
						// A fresh membership is built for each selected user. The logged-in user's
						// own membership starts notified and accepted, and others start
						// unaccepted.
						TeamMembership tm = new TeamMembership();
						tm.user = u;
						tm.email = u.email;
						tm.team = team;
						
						// Placeholder users have a null id, so they can never match the logged-in
						// user here.
						if (u.id != null && u.id.toString().equals(user.id.toString())) {
							// if we're adding ourselves to the group, we don't need to notify ourselves
							tm.notified = true;
							tm.accepted = true;
						} else {
							tm.accepted = false;
						}
						
						for(TeamMembership existingTm : teamMemberships) {
							if (u.id == null || (existingTm.user == null || (existingTm.user != null && existingTm.user.reload() == null))) {
								if (existingTm.email.equals(u.email)) {
									tm = existingTm;
								}
							} else {
								if (existingTm.user.reload().id.toString().equals(u.id.toString())) {
									tm = existingTm;
								}
							}
						}
						
						DB.createDao(TeamMembership.class, ManageTeamActivity.this).createOrUpdate(tm);
						// Collects every membership saved in this pass, so the loop below can tell
						// which existing ones were kept.
						allTeamMemberships.add(tm);
					}
					
					// Delete memberships of members that are no longer selected
					Iterator<TeamMembership> ei = teamMemberships.iterator();
					// Each existing membership whose id string is not among those just saved
					// belongs to an unselected member and is deleted.
					while(ei.hasNext()) {
						TeamMembership existingTm = ei.next();
						
						boolean found = false;
						Iterator<TeamMembership> ni = allTeamMemberships.iterator();
						while(ni.hasNext()) {
							TeamMembership newTm = ni.next();
							if (newTm.id.toString().equals(existingTm.id.toString())) {
								found = true;
							}
						}
						
						if (!found) {
							DB.createDao(TeamMembership.class, ManageTeamActivity.this).delete(existingTm);
						}

					}
					
					// The sync starts only after every local write has succeeded.
					CloudSync.startSync(ManageTeamActivity.this);
					
		    		Intent returnIntent = new Intent();
		    		// The caller receives the saved team's id; on a database error it gets
		    		// RESULT_CANCELED with no id.
		    		returnIntent.putExtra("id", team.id);
		    		setResult(Activity.RESULT_OK, returnIntent);  
		    		finish();
				} catch (SQLException sqle) {
					Logger.error(TAG, "Failed to save team: " + sqle.getMessage());
					
		    		Intent returnIntent = new Intent();
		    		setResult(Activity.RESULT_CANCELED, returnIntent);  
		    		finish();
				}
           }
        });		
	}
		
	
	/**
	 * Adds a member by email only. The new entry is a placeholder user with a null id, added to
	 * both the full list and the selection so it appears selected at once. saveTeam later stores
	 * it as a membership matched by email.
	 */
	public ItemSelector.ItemSelectorListener addMemberListener = new ItemSelector.ItemSelectorListener() {
		@Override
		public void onAddClicked(View button) {

			EmailPrompt emailPrompt = new EmailPrompt(ManageTeamActivity.this, new EmailPrompt.EmailPromptListener() {
				@Override
				public void onEmailEntered(String email) {
					User newUser = new User();
					newUser.id = null;
					newUser.email = email;
					newUser.name = email;

					ArrayList<User> currentTeamUsers = memberSelector.getSelectedItems();
					memberSelector.allItems.add(newUser);
					currentTeamUsers.add(newUser);
					memberSelector.setItems(memberSelector.allItems, currentTeamUsers);
				}

				@Override
				public void onCancel() {
				}
			});
						
			// With validation on, the listener receives only emails that the prompt accepts.
			emailPrompt.setValidate(true);
			if (!isFinishing()) {			
				emailPrompt.show();		
			}
		}
	};
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// The menu's save item is routed to saveTeam by onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.menu_edittext_save, menu);
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
            case R.id.save:
                saveTeam();            
                return true;
                
            default:
                return super.onOptionsItemSelected(item);
    	}
    }
	
	@Override
	public void onStart() {
	    super.onStart();
	}

	@Override
	public void onStop() {
	    super.onStop();
	}
	
	
	public void setPasswordDialogue(View button) {
		PasswordPrompt passwordPrompt = new PasswordPrompt(ManageTeamActivity.this, new PasswordPrompt.PasswordPromptListener() {
			@Override
			public void onPasswordEntered(String password, boolean storePassword) {
				// validatePassword returns null for an acceptable password and a message
				// otherwise. A rejected password zeroes passUpdated, which blocks saveTeam until a
				// valid one is set.
				String status = PasswordPrompt.validatePassword(password, getApplicationContext());
				
				if (status != null) {
					team.passUpdated = 0;
					passwordStatusView.setText(status);
				} else {					
					if (!password.isEmpty()) {
						team.storePassword(getApplicationContext(), password);
						
						// remove all existing encryption data with the old password
						TeamEncryption.deleteForTeam(team, getApplicationContext());
						// A fixed string encrypted with the new password's hash becomes the team's
						// encryptionTest.
						team.encryptionTest = Crypto.encrypt("JuiceSSH", Hasher.hash(password));
						
						// This timestamp both allows saving and feeds the status text below.
						team.passUpdated = System.currentTimeMillis();
						
						passwordStatusView.setText(getResources().getString(R.string.updated_status_text) + " " + DateUtils.getRelativeTimeSpanString(team.passUpdated));
					} else {
						// An empty password clears passUpdated, so saveTeam refuses the team until
						// a password is set again.
						team.passUpdated = 0;
						passwordStatusView.setText(getResources().getString(R.string.no_password_set));
					}
				}
			}
			
			@Override
			public void onCancel() {}
		});

				
		passwordPrompt.hideOptionRow();
		passwordPrompt.applyTitleText(getResources().getString(R.string.save_password_title));
		passwordPrompt.applyMessageText(getResources().getString(R.string.password_info));
		if (!isFinishing()) {
			passwordPrompt.show();
		}
	}		
}
