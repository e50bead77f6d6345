/*
 * Snippet is a named, persisted piece of command text. Snippets sort by name, then by content, and
 * getAll returns every stored snippet in that order.
 */
package com.bridavel.juicessh.models;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bridavel.juicessh.db.BaseModel;
import com.bridavel.juicessh.db.DAO;
import java.util.UUID;
import com.bridavel.juicessh.db.DB;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@DatabaseTable(daoClass = DAO.class, tableName = "snippet")
public class Snippet extends BaseModel<Snippet> implements Comparable<Snippet> {
	
	@DatabaseField
	public String name;
	
	@DatabaseField
	public String content;
	
	@DatabaseField
	public int count;
	
	public Snippet() {
		
	}
	
	public Snippet(String name, String content) {
		this.name = name;
		this.content = content;
	}
	
	/**
	 * Generate a display-friendly name
	 */
	public String getDisplayName() {
		// Requires more than one character, so a name "x" falls back to showing the content.
		if(this.name != null && this.name.length() > 1)
			return this.name;
		else
			return this.content;
	}
	
	public int compareTo(Snippet another) {
		// A null name on either side sorts as "Snippet"; if the names are equal the
		// content decides.
		String nameA = this.name == null ? "Snippet" : this.name;
		String nameB = another.name == null ? "Snippet" : another.name;

		int comp = 0;
		if(nameB != null)
			comp = nameA.compareToIgnoreCase(nameB);
		
		if(comp != 0)
			return comp;
		
		// Default to the command text
		if(content != null && another.content != null)
			return content.compareToIgnoreCase(another.content);
		
		return 0;
	}

	/**
	 * Sorted with compareTo. A SQLException yields an empty list.
	 */
	public static List<Snippet> getAll(Context c) {
		try {
			DAO<Snippet, UUID> snippetDao =  DB.createDao(Snippet.class, c);
			List<Snippet> snippets = snippetDao.queryForAll();
			Collections.sort(snippets);
			return snippets;
		} catch (SQLException e) {
			return new ArrayList<Snippet>();
		}
	}
}
