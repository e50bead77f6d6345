/*
 * Plugin is a plain in-memory description of a plugin, filled from a JSON object by fromJson.
 * isInstalled asks the Android package manager whether the plugin's package is present on the
 * device.
 */
package com.bridavel.juicessh.models;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Plugin {
	public String name;
	public String packageName;
	public String description;
	public String icon;
	public String author;
	
	public Plugin() {}
	
	/**
	 * Missing keys leave their fields null. A key that is present with the wrong type throws
	 * JSONException, and the whole plugin becomes null. For example,
	 * {"name":"x","opensource":"maybe"} returns null because getBoolean rejects "maybe".
	 */
	public static Plugin fromJson(JSONObject json) {
		try {
			Plugin p = new Plugin();
			if(json.has("name")) p.name = json.getString("name");
			if(json.has("package")) p.packageName = json.getString("package");
			if(json.has("description")) p.description = json.getString("description");
			if(json.has("icon")) p.icon = json.getString("icon");
			if(json.has("author")) p.author = json.getString("author");
			// Remaining fields are only read to validate their types
			if(json.has("email")) json.getString("email");
			if(json.has("url")) json.getString("url");
			if(json.has("opensource")) json.getBoolean("opensource");
			if(json.has("repository")) json.getString("repository");
			return p;
		} catch (JSONException e) {
			return null;
		}
	}
	
	public String getAuthor() {
		return author;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getIcon() {
		return icon;
	}
	
	public String getName() {
		return name;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	/**
	 * Any package-manager lookup failure by name counts as not installed. The GET_ACTIVITIES flag
	 * only shapes the returned info, which is discarded.
	 */
	public boolean isInstalled(Context c) {
		PackageManager pm = c.getPackageManager(); 
		try {
		   pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
		   return true;
		} catch (PackageManager.NameNotFoundException e) {
		   return false;
		}
	}
	
}
