package com.bridavel;

import android.content.Context;
import android.util.Base64;

import com.bridavel.juicessh.db.DAO;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Host;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

/**
 * A server's host key checked against the keys kept in the Host table.
 */
public class HostKey {

	public enum Status {
		OKAY, CHANGED, NOT_SEEN
	}

	public final Context context;
	public final String host;
	public final String fingerprint;
	public final String key;

	/**
	 * @param fingerprint the "SHA256:" fingerprint shown to the user
	 * @param key the base64 public key
	 */
	public HostKey(Context context, String host, String fingerprint, String key) {
		this.context = context;
		this.host = host;
		this.fingerprint = fingerprint;
		this.key = key;
	}

	public Status getStatus() {
		try {
			List<Host> hosts = DB.createDao(Host.class, context).queryForEq("hostname", host);
			if (hosts.isEmpty())
				return Status.NOT_SEEN;
			for (Host h : hosts)
				if (key != null && key.equals(h.key))
					return Status.OKAY;
			return Status.CHANGED;
		} catch (SQLException e) {
			Logger.error("HostKey", "Could not read known hosts: " + e.getMessage());
			return Status.NOT_SEEN;
		}
	}

	/**
	 * Replaces any key stored for this host with this one.
	 */
	public void accept() {
		try {
			DAO<Host, UUID> dao = DB.createDao(Host.class, context);
			dao.delete(dao.queryForEq("hostname", host));
			Host h = new Host();
			h.hostname = host;
			h.key = key;
			h.fingerprint = fingerprint;
			h.type = getKeyType();
			dao.create(h);
		} catch (SQLException e) {
			Logger.error("HostKey", "Could not store host key: " + e.getMessage());
		}
	}

	/**
	 * The key type named at the start of the key blob, e.g. "ssh-ed25519".
	 */
	public String getKeyType() {
		try {
			ByteBuffer blob = ByteBuffer.wrap(Base64.decode(key, Base64.DEFAULT));
			byte[] name = new byte[blob.getInt()];
			blob.get(name);
			return new String(name, StandardCharsets.US_ASCII);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
