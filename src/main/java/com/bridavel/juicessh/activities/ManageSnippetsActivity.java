/*
 * Lists stored snippets and lets the user create, edit and delete them. setupContent wires the
 * list, the floating button and an empty placeholder to an adapter that starts with no items.
 * refreshList fills that adapter from Snippet.getAll, and it runs from onPinCancelled and after
 * each successful save or delete. Each row view is tagged with its snippet's UUID, and the
 * row-click and context-menu handlers read that tag to find the record, so row binding,
 * showEditDialog and the menu handlers all depend on that one convention.
 */
package com.bridavel.juicessh.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bridavel.CompatAlertDialogBuilder;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Snippet;
import com.bridavel.juicessh.views.FontAwesomeTextView;
import com.bridavel.util.SessionedActivity;

import java.sql.SQLException;
import java.util.UUID;

public class ManageSnippetsActivity extends SessionedActivity {
	
	/**
	 * Holds the adapter that refreshList later casts back to ArrayAdapter<Snippet>, so
	 * setupContent must run before any refresh.
	 */
	public ListView listView;

	@Override
	public void setupContent(Bundle savedInstanceState) {
		setContentView(R.layout.activity_manage_filters);
		listView = (ListView)findViewById(R.id.listview_filters);
		
		LinearLayout newItemButton = (LinearLayout)findViewById(R.id.new_item_placeholder);
		TextView placeholderText = (TextView)findViewById(R.id.new_item_placeholder_text);
		TextView placeholderSubtext = (TextView)findViewById(R.id.new_item_placeholder_subtext);


		listView.setDividerHeight(0);
		// A long press on a row opens the menu built in onCreateContextMenu, and
		// onContextItemSelected finds the snippet through that row's tag.
		registerForContextMenu(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showEditDialog((UUID)view.getTag());
			}
		});

		FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A null id makes the lookup in showEditDialog fall into its catch, which switches
				// the dialog into new-snippet mode.
				showEditDialog(null);
			}
		});


		placeholderText.setText(getString(R.string.new_snippet));
		placeholderSubtext.setText(getString(R.string.no_snippets_subtext));

		// While the adapter holds no items, the placeholder is shown in place of the list.
		listView.setEmptyView(newItemButton);

        ArrayAdapter<Snippet> adapter = new ArrayAdapter<Snippet>(this, R.layout.snippets_list_row) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.snippets_list_row, parent, false);
                }

				// The tag is set on every bind because recycled row views would otherwise keep the
				// id of the row they showed last.
				convertView.setTag(getItem(position).id);
				
                TextView snippetTitle = (TextView)convertView.findViewById(R.id.snippet_title);
				TextView snippetContent = (TextView)convertView.findViewById(R.id.snippet_contents);
				
                FontAwesomeTextView snippetIcon = (FontAwesomeTextView)convertView.findViewById(R.id.snippet_green_key_text);
                snippetIcon.setText(R.string.fa_key);

				Snippet snippet = getItem(position);
				
				String name = snippet.name;
				
				// Saving stores an empty name as null, so such snippets show the generic unnamed
				// label here.
				if (name != null) {
					snippetTitle.setText(name);
				} else {
					snippetTitle.setText(R.string.unnamed_snippet);
				}
				
				
				
				snippetContent.setText(snippet.content);

                return convertView;
            }
        };

        listView.setAdapter(adapter);
    }

	/**
	 * Apart from saves and deletes, this is the only place the list is loaded, so it stays empty
	 * until this hook runs.
	 */
	@Override
	public void onPinCancelled() {
		refreshList();
	}

	public final void showEditDialog(final UUID id) {
		CompatAlertDialogBuilder builder = new CompatAlertDialogBuilder(this);
		builder.applyTitleResource(R.string.edit_snippet);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout container = (LinearLayout)inflater.inflate(R.layout.modal_edit_snippet, null, false);
		final EditText nameField = (EditText)container.findViewById(R.id.snippet_name_input);
		final EditText contentField = (EditText)container.findViewById(R.id.snippet_content_input);
		
		builder.applyView(container);



		// If the query throws, or returns null for an unknown or null id, control ends in the
		// outer catch. The inner catch swallows only the NPE from the name line, so the content
		// line then throws again and the dialog gets a fresh Snippet and the new-snippet title.
		Snippet target;

		try {
			target = DB.createDao(Snippet.class, this).queryForId(id);
			try {
				nameField.setText(target.name);
			} catch (NullPointerException npe) {

			}
			contentField.setText(target.content);
		} catch (Exception e) {
			target = new Snippet(null, null);
			builder.applyTitleResource(R.string.new_snippet_title);
		}

		final Snippet fTarget = target;

		builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = nameField.getText().toString();
				String content = contentField.getText().toString();
				// Empty content is refused with a toast and nothing is written; the button still
				// closes the dialog.
				if (!content.isEmpty()) {
					fTarget.content = content;

					// An empty name field is stored as null rather than as an empty string, which
					// is what the list's unnamed label checks for.
					if (name.isEmpty()) {
						fTarget.name = null;
					} else {
						fTarget.name = name;
					}

					try {
						// createOrUpdate inserts a new snippet or overwrites the row with the same
						// id, then the list is reloaded to show the change.
						DB.createDao(Snippet.class, ManageSnippetsActivity.this).createOrUpdate(fTarget);
                        ManageSnippetsActivity.this.refreshList();
					} catch (SQLException se) {
						Toast.makeText(ManageSnippetsActivity.this, R.string.could_not_save, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(ManageSnippetsActivity.this, R.string.no_content, Toast.LENGTH_SHORT).show();
				}
			}
		});


		builder.setNegativeButton(R.string.cancel, null);
		// Skipped while the activity is finishing, since showing a dialog on a closing window can
		// throw.
		if (!isFinishing()) {
			builder.show();
		}


	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
        // targetView is the long-pressed row, whose tag is the snippet id set in getView.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		switch (item.getItemId()) {
			case R.id.context_edit:
				showEditDialog((UUID)info.targetView.getTag());
				break;

			case R.id.context_delete:
                try {
					DB.createDao(Snippet.class, this).deleteById((UUID)info.targetView.getTag());
					refreshList();
				} catch (SQLException e) {
					// A failed delete returns false and leaves the list unchanged.
					return false;
				}
				
				break;
		}


		return true;
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();

		// Every menu gets the same fixed header, not the snippet's own name.
		menu.setHeaderTitle(R.string.unnamed_snippet);
        // Only context_edit and context_delete are handled in onContextItemSelected; any other
        // item from this menu falls through and still returns true.
        inflater.inflate(R.menu.context_portfinder_active, menu);
    }
	
	
	@Override
	public void onStart() {
	    super.onStart();
	}

	@Override
	public void onStop() {
	    super.onStop();
	}

	public final void refreshList() {
		// Rebuilds the list from scratch: clear, add every stored snippet, then notify so visible
		// rows rebind; with zero snippets the placeholder appears.
		ArrayAdapter<Snippet> arrayAdapter = (ArrayAdapter<Snippet>)listView.getAdapter();
		arrayAdapter.clear();


		for(Snippet filter : Snippet.getAll(this)) {
			arrayAdapter.add(filter);
		}

		arrayAdapter.notifyDataSetChanged();
	}
	
}
