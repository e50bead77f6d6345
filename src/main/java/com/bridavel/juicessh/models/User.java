/*
 * ORMLite model of a cloud account, plus static helpers that keep the local account, password and
 * PIN in default SharedPreferences. getAccount creates an account with a random password when none
 * is stored. getAccountHash derives from it a hash that both keys and encrypts the stored
 * password, and the PIN is stored under a hash of that hash. getPassword decrypts once into the
 * static cachedPassword and migrates the older "password" entry on the way; storePassword clears
 * that cache. Instances carry session and signature data, which isSignatureValid checks against a
 * string rebuilt from fields and purchases.
 */
package com.bridavel.juicessh.models;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.bridavel.Crypto;
import com.bridavel.Hasher;
import com.bridavel.Logger;
import com.bridavel.SessionCache;
import com.bridavel.SessionManager;
import com.bridavel.SignatureVerifier;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.db.BaseModel;
import com.bridavel.juicessh.db.DAO;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.ec2link.Ec2Profile;
import com.bridavel.util.PasswordPrompt;
import com.bridavel.util.Session;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@DatabaseTable(daoClass = DAO.class, tableName = "user")
public class User extends BaseModel<User> implements Comparable<User>
{
	public static final String TAG = "Model/User";

	@DatabaseField
	public String email;

	@DatabaseField
	public String name;

	@DatabaseField
	public String given_name;

	@DatabaseField
	public Boolean disabled;

	@DatabaseField
	public String family_name;

	@DatabaseField
	public String picture;

	/**
	 * Expiry in seconds since the epoch, since getSessionTimeRemaining compares it with
	 * milliseconds divided by 1000; 0 or less means no expiry is known.
	 */
	@DatabaseField
	public long sessionExpires;

	@DatabaseField
	public String sessionIdentifier;

	/**
	 * Checked by isSignatureValid against a string rebuilt from this record's fields and
	 * purchases.
	 */
	@DatabaseField
	public String signature;

	@DatabaseField
	public String encryptionTest;

	@DatabaseField
	public long passwordUpdated = 0;

	/**
	 * Loaded eagerly with the user, so isSignatureValid can walk the purchases without another
	 * query.
	 */
	@ForeignCollectionField(eager = true)
	public ForeignCollection<Purchase> purchases;

	// Decrypted password kept in memory once it has been read
	public static String cachedPassword;

	public interface OnPasswordChangedListener
	{
		/**
		 * Called with true once the password has been changed, or false if the prompt was cancelled
		 */
		void onChanged(boolean updated);
	}

	/**
	 * Returns the first user whose email equals the account string, or null when there is no match
	 * or the query fails; getAccount may create an account as a side effect.
	 */
	public static User getCurrentUser(Context context)
	{
		List<User> res = null;

		try
		{
			DAO<User, UUID> userDao = DB.createDao(User.class, context);
			res = userDao.queryForEq("email", getAccount(context));
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}

		if (res == null || res.size() <= 0)
		{
			return null;
		}

		return res.get(0);
	}

	public static void setAccount(String account, Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("account", account);
		editor.commit();

		// saveAccountHash never overwrites, so after the first call a new account name leaves the
		// old hash, and the key of the stored password, unchanged.
		saveAccountHash(Hasher.hash(account), context);
	}

	public static void saveAccountHash(String account_hash, Context context)
	{

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// First writer wins: once a hash exists, later calls are ignored.
		if (prefs.getString("account_hash", null) == null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("account_hash", account_hash);
			editor.commit();
		}
	}

	public static void storePassword(String password, boolean updateHasPassword, Context context)
	{
		SessionCache sessionCache = Session.getInstance().getTimeouts();

		// Cleared so the next getPassword decrypts the value written here and does not return the
		// old one.
		cachedPassword = null;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		String accountHash = User.getAccountHash(context);

		editor.putBoolean("g25_i", updateHasPassword);
		// The account hash serves as both the preference key and the encryption key for the
		// password.
		editor.putString(accountHash, Crypto.encrypt(password, accountHash));
		editor.commit();

		sessionCache.saveCache(context);
	}

	public static void storePin(Context context, String pin)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String account_hash = User.getAccountHash(context);
		// storePin and getPin must build this key the same way, or the stored PIN cannot be
		// decrypted.
		String pinProtect = "925256861" + account_hash;
		String pinEnc = Crypto.encrypt(pin, pinProtect);

		// If encryption fails, nothing is written and any previously stored PIN is kept.
		if (pinEnc == null)
		{
			return;
		}

		prefs.edit().putString(Hasher.hash(account_hash), pinEnc).commit();
	}

	public static void createAccount(Context context)
	{
		Logger.info(TAG, "Creating user account...");

		User.setAccount("New User", context);

		// 130 random bits written in base 32 give at most 26 characters (130 / 5).
		BigInteger fuzzyPass = new BigInteger(130, new SecureRandom());
		User.storePassword(fuzzyPass.toString(32), true, context);

		// Create some config details
		Config.createDefaults(context);
		Session.saveDefaults(context);

		Logger.info(TAG, "User account created complete");
	}

	public static void changePassword(final Activity context, final int resId, final OnPasswordChangedListener callback)
	{
		PasswordPrompt pass = new PasswordPrompt(context, new PasswordPrompt.PasswordPromptListener()
		{
			@Override
			public void onPasswordEntered(final String password, boolean g25_i)
			{
				// Work runs off the UI thread: identities and EC2 profiles are re-encrypted before
				// the new password is stored, and the callback is posted back to the UI thread
				// without waiting for the session callback.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// Update the encryption details of any identity and EC2 profile using the password
						Identity.reencryptAll(password, context);
						Ec2Profile.reencryptAll(password, context);

						User.storePassword(password, false, context);

						SessionManager.ensureSession(context, new SessionManager.SessionCallback()
						{
							@Override
							public void onSuccess(User user)
							{
								super.onSuccess(user);
								SessionManager.updateEncryptionTest(user, context);
							}
						});

						context.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (callback != null)
								{
									callback.onChanged(true);
								}
							}
						});

					}
				}).start();
			}

			@Override
			public void onCancel()
			{
				if (callback != null)
				{
					callback.onChanged(false);
				}
			}
		});

		pass.hideOptionRow();
		pass.setValidateLength(true);
		pass.setTitle(context.getString(R.string.new_password));
		pass.setMessage(context.getString(resId));

		pass.create();

		// When the activity is finishing the prompt is never shown, so the listener is never
		// called.
		if (!context.isFinishing())
		{
			pass.show();
		}
	}

	public static String getAccount(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String account = prefs.getString("account", null);

		// A missing or empty value creates the account first, so on a fresh install the result is
		// "New User".
		if (account == null || account.isEmpty())
		{
			createAccount(context);
			account = prefs.getString("account", null);
		}

		return account;
	}

	public static String getAccountHash(Context context)
	{
		String account_hash;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// See if we have a hash stored
		account_hash = prefs.getString("account_hash", null);

		// If not, generate one and save
		if (account_hash == null || account_hash.isEmpty())
		{
			Logger.info(TAG, "Generating account hash");
			account_hash = Hasher.hash(User.getAccount(context));
			User.saveAccountHash(account_hash, context);
		}

		return account_hash;
	}

	/**
	 * Returns the cached copy if there is one; otherwise it decrypts the hash-keyed entry or
	 * migrates the old "password" entry. Null means no password is stored or it could not be
	 * decrypted, and the cache is then left as it was.
	 */
	public static String getPassword(Context context)
	{
		if (cachedPassword != null)
		{
			// We have a cached copy
			return cachedPassword;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		try
		{
			String account_hash = User.getAccountHash(context);
			String encPass = prefs.getString(account_hash, null);
			String oldPass = prefs.getString("password", null);

			// Neither password scheme has a password stored
			if (encPass == null && oldPass == null)
			{
				return null;
			}

			// If we don't have a password stored encrypted by the account hash
			// then we'll migrate to this system
			if (encPass == null && oldPass != null)
			{
				Logger.info(TAG, "Migrating user to new password schema");

				// Store old pass in cache
				cachedPassword = Crypto.decrypt(oldPass, account_hash);

				// Then remove from storage
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("password");
				editor.commit();

				// And save it again, keeping the cache that storePassword clears
				String migrated = cachedPassword;
				// storePassword clears cachedPassword, so the migrated value is put back right
				// after it.
				User.storePassword(migrated, false, context);
				cachedPassword = migrated;

				return cachedPassword;
			}
			else
			{
				// Return the password
				cachedPassword = Crypto.decrypt(encPass, account_hash);
				return cachedPassword;
			}

		}
		catch (Crypto.CryptoException e)
		{
			return null;
		}
	}

	public static String getPin(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		try
		{
			String account_hash = User.getAccountHash(context);
			String encPin = prefs.getString(Hasher.hash(account_hash), null);

			if (encPin == null)
			{
				return null;
			}

			// Either decryption failure is logged and reported as null, the same result as having
			// no stored PIN.
			return Crypto.decrypt(encPin, "925256861" + account_hash);
		}
		catch (NumberFormatException e)
		{
			Logger.error(TAG, "Failed to decrypt users PIN");
			return null;
		}
		catch (Crypto.CryptoException e)
		{
			Logger.error(TAG, "Failed to decrypt users PIN");
			return null;
		}
	}

	public static Boolean isPasswordUnset(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		String accountHash = User.getAccountHash(context);
		String encPass = prefs.getString(accountHash, null);
		String oldPass = prefs.getString("password", null);

		// Only checks that an entry exists and does not decrypt it, so an unreadable stored value
		// still counts as set.
		return (encPass == null && oldPass == null);
	}

	public static boolean isG25Set(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("g25_i", false);
	}

	public boolean isSignatureValid()
	{
		try
		{
			String rawPurchases = "";
			ArrayList<String> existingOrders = new ArrayList();

			// Skip duplicate orders when building the signed string
			for (Purchase purchase : purchases)
			{
				if (existingOrders.contains(purchase.order))
				{
					continue;
				}

				rawPurchases += purchase.product + purchase.state;
				existingOrders.add(purchase.order);
			}

			// Rebuild the signed string and verify the signature against it
			String signatureString = sessionIdentifier
					+ name
					+ email
					+ rawPurchases
					+ disabled.toString();

			// An IllegalStateException from building or verifying the string is reported as
			// invalid (false).
			return SignatureVerifier.verify(signature, signatureString);

		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public int compareTo(User other)
	{
		try
		{
			// A null name on either side throws NullPointerException, which is caught, so such
			// users sort as equal.
			return name.compareTo(other.name);
		}
		catch (NullPointerException npe)
		{
			return 0;
		}
	}

	@Override
	public String toString()
	{
		return name;
	}

	public long getSessionTimeRemaining()
	{
		long timeLeft = 0;

		// The result is in seconds and is negative once the session has expired. Example:
		// sessionExpires 1000 with now at 1200 gives -200.
		if (sessionExpires > 0)
		{
			long now = (System.currentTimeMillis() / 1000L);
			timeLeft = sessionExpires - now;
		}

		return timeLeft;
	}
}
