/*
 * Identity stores one set of login credentials: a display nickname, a username, and optional
 * password, private key and key passphrase, with an optional linked Snippet, all persisted through
 * ORMLite. reencryptAll moves every stored secret from the current user password to a new one.
 * Sorting and display use the nickname, or the username when the nickname is empty.
 */
package com.bridavel.juicessh.models;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bridavel.Crypto;
import com.bridavel.Logger;
import com.bridavel.juicessh.db.BaseModel;
import com.bridavel.juicessh.db.DAO;
import java.util.UUID;
import com.bridavel.juicessh.db.DB;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(daoClass = DAO.class, tableName = "identity")
public class Identity extends BaseModel<Identity> implements Comparable<Identity> {

	public static final String TAG = "Models/Identity";

	@DatabaseField
	public String nickname;

	@DatabaseField
	public String username;

	@DatabaseField
	public String password;

	@DatabaseField
	public long passUpdated;

	@DatabaseField
	public String privatekey;

	@DatabaseField
	public long keyUpdated;

	@DatabaseField
	public String privatekeyPassword;

	@DatabaseField(foreign = true)
	public Snippet snippet;

	public Identity() {

	}

	public Identity(String username) {
		this.username = username;
	}
	
	/**
	 * Decrypts each non-empty secret with User.getPassword(c), so that call must still return the
	 * old password while this runs. A CryptoException on any field skips saving that identity and
	 * moves on to the next, leaving its stored row unchanged. A SQLException from the initial
	 * query aborts the whole run.
	 */
	public static void reencryptAll(String newPassword, Context c) {
		try {
		DAO<Identity, UUID> identityDao = DB.createDao(Identity.class, c);
		List<Identity> identities = identityDao.queryForAll();
		
		for(Identity identity : identities) {
			try {
				if(identity.password != null && identity.password.length() > 0) {
					identity.password = Crypto.encrypt(Crypto.decrypt(identity.password, User.getPassword(c)), newPassword);
				}
				if(identity.privatekey != null && identity.privatekey.length() > 0) {
					identity.privatekey = Crypto.encrypt(Crypto.decrypt(identity.privatekey, User.getPassword(c)), newPassword);
				}
				if(identity.privatekeyPassword != null && identity.privatekeyPassword.length() > 0) {
					identity.privatekeyPassword = Crypto.encrypt(Crypto.decrypt(identity.privatekeyPassword, User.getPassword(c)), newPassword);
				}
				
				// Each identity is saved only after all three of its fields have been
				// re-encrypted.
				DB.createDao(Identity.class, c).updateAndStamp(identity);
			} catch (Crypto.CryptoException e) {
				e.printStackTrace();
			}
		}
		} catch (SQLException e) {
			Logger.error(TAG,"Error while re-encrypting identities");
			e.printStackTrace();
		}
	}

	/**
	 * Orders case-insensitively by display text, so an identity nicknamed "alpha" sorts before one
	 * with username "Beta".
	 */
	public int compareTo(Identity o) {
		return toString().compareToIgnoreCase(o.toString());
	}

	public boolean hasPassword() {
		if(this.password != null && this.password.length() >= 1)
			return true;
		else
			return false;
	}

	public boolean hasPrivateKey() {
		if(this.privatekey != null && this.privatekey.length() >= 1)
			return true;
		else
			return false;
	}

	/**
	 * An empty nickname counts as absent, as a null one does.
	 */
	public String toString() {
		if(nickname != null && !nickname.isEmpty())
			return nickname;
		else
			return username;
	}

}
