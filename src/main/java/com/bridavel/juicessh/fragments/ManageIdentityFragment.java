/*
 * Runs a dialog for editing one SSH identity: nickname, username, password and private key. The
 * host sets the identity, connection, listener and standalone flag before the view is built, and
 * onCreateView copies the identity into the inputs. The password and key prompts encrypt what the
 * user enters with User.getPassword and write it straight into the shared identity field, along
 * with an update time. saveIdentity then writes that identity to the DB, attaches it to the
 * connection and tells the listener. The add-key button checks for a session with an active
 * purchase, derives the public key and saves a shell snippet that installs it on a server.
 */
package com.bridavel.juicessh.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bridavel.Crypto;
import com.bridavel.KeyValidator;
import com.bridavel.Logger;
import com.bridavel.PurchaseVerifier;
import com.bridavel.SessionManager;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.activities.PurchaseActivity;
import com.bridavel.juicessh.connections.transports.ConnectionProvider;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.Identity;
import com.bridavel.juicessh.models.Snippet;
import com.bridavel.juicessh.models.User;
import com.bridavel.util.PasswordPrompt;
import com.bridavel.util.PrivateKeyPrompt;

import java.sql.SQLException;

public class ManageIdentityFragment extends DialogFragment {

    /**
     * Read by onCreateView only when the view is built, so setIdentity must be called before the
     * dialog is shown or the inputs stay empty. The prompts and saveIdentity all change this same
     * object.
     */
    public Identity identity = new Identity();

    /**
     * Read only in onCreateView. When true, the title and navbar are hidden and the in-layout save
     * and discard buttons are wired, so it must be set before the view exists.
     */
    public boolean standalone = false;

    //If this has a connection, we can auto-save the identity:
    public ConnectionProvider connectionProvider;

    //On call to save, or cancel, call here:
    public OnIdentityDialogCompleteListener listener;

    //Views
    public EditText usernameInput;
    public EditText nicknameInput;
    public RelativeLayout layout;

    public Button privateKeyButton;
    public Button passwordButton;

    public TextView passwordStatus;
    public TextView keyStatus;

    /**
     * saveIdentity attaches the saved identity to the connection only when this is true and a
     * connectionProvider is set.
     */
    public boolean updateConnection = true;
    public Button addKeyButton;

    /**
     * Held so onActivityResult can pass a picked key file back to the prompt that started the
     * picker. It stays null until showPrivateKeyPrompt runs.
     */
    public PrivateKeyPrompt privateKeyPrompt;

    public void setUpdateConnection(boolean updateConnection){
        this.updateConnection = updateConnection;
    }

    public void setup(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       setup();
        // Kept across recreation so the identity being edited and the host's save still work
        setRetainInstance(true);

        setCancelable(true);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        super.onCreateView(inflater, parent, bundle);

        // attachToRoot is false because the DialogFragment adds the returned view itself.
        layout = (RelativeLayout) inflater.inflate(R.layout.manage_identity_fragment_dialog, parent, false);

        nicknameInput = (EditText) layout.findViewById(R.id.nickname);
        usernameInput = (EditText) layout.findViewById(R.id.username);

        passwordStatus = (TextView) layout.findViewById(R.id.passwordStatus);
        keyStatus = (TextView) layout.findViewById(R.id.keyStatus);

        passwordButton = (Button) layout.findViewById(R.id.password);
        privateKeyButton = (Button) layout.findViewById(R.id.privateKey);

        // Null fields leave the layout's defaults. A stored password or key that is not empty
        // turns its button label from the default to "edit".
        if(identity.username != null){
            usernameInput.setText(identity.username);
        }

        if(identity.nickname != null){
            nicknameInput.setText(identity.nickname);
        }

        if(identity.password != null && identity.password.length() > 0){
            passwordButton.setText(R.string.edit);
        }

        if(identity.privatekey != null && identity.privatekey.length() > 0){
            privateKeyButton.setText(R.string.edit);
        }

        if(standalone){
            // A window feature must be requested before content is attached, and this runs before
            // the view is returned.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            layout.findViewById(R.id.show_when_large).setVisibility(View.GONE);
            layout.findViewById(R.id.navbar_divider).setVisibility(View.GONE);
            layout.findViewById(R.id.navbar_save).setVisibility(View.GONE);

            layout.findViewById(R.id.show_when_windowed).setVisibility(View.VISIBLE);

            ((Button)layout.findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveIdentity();
                }
            });

            ((Button)layout.findViewById(R.id.discard)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Discard goes through onCancel, so the listener gets the same onCancel call
                    // as a back press or an outside tap.
                    onCancel(getDialog());
                }
            });

        }

        addKeyButton = (Button) layout.findViewById(R.id.add_key_to_server);

        addKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A session error, or a user with no active purchase, opens PurchaseActivity. Only
                // an active purchase goes on to addPublicKeySnippet.
                SessionManager.ensureSession(getActivity(), new SessionManager.SessionCallback(){
                    public void onError(String error){
                        super.onError(error);

                        Intent intent = new Intent(getActivity(), PurchaseActivity.class);
                        startActivity(intent);
                    }
                    public void onSuccess(final User user){
                        super.onSuccess(user);

                        if (PurchaseVerifier.hasActivePurchase(user)) {
                            addPublicKeySnippet();
                        }else{
                            Intent intent = new Intent(getActivity(), PurchaseActivity.class);
                            startActivity(intent);
                        }
                    }
                });
            }
        });

        privateKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPrivateKeyPrompt(view);
            }
        });

        passwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPasswordPrompt(view);
            }
        });

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A timestamp of 0 means the value was never set, so the status keeps its layout text. A
        // NullPointerException, for example from a view that is not built yet, leaves the status
        // unchanged.
        try {
            if (identity.passUpdated != 0) {
                passwordStatus.setText(getResources().getString(R.string.updated) + " " + DateUtils.getRelativeTimeSpanString(identity.passUpdated));
            }
        }catch (NullPointerException e) {}

        try {
            if (identity.keyUpdated != 0) {
                keyStatus.setText(getResources().getString(R.string.updated) + " " + DateUtils.getRelativeTimeSpanString(identity.keyUpdated));
            }
        }catch (NullPointerException e) {}

    }

    /**
     * These static accessors return the fields as they are. The view getters return null until
     * onCreateView has run.
     */
    public static Identity getIdentity(ManageIdentityFragment fragment) {
        return fragment.identity;
    }

    public static TextView getPasswordStatus(ManageIdentityFragment fragment) {
        return fragment.passwordStatus;
    }

    public static Button getPasswordButton(ManageIdentityFragment fragment) {
        return fragment.passwordButton;
    }

    public static TextView getKeyStatus(ManageIdentityFragment fragment) {
        return fragment.keyStatus;
    }

    public static Button getPrivateKeyButton(ManageIdentityFragment fragment) {
        return fragment.privateKeyButton;
    }

    public void showPasswordPrompt(View view) {
        if(getActivity() == null){
            return;
        }

        PasswordPrompt passwordPrompt = new PasswordPrompt(this.getActivity(), new PasswordPrompt.PasswordPromptListener() {
            @Override
            public void onPasswordEntered(String password, boolean save) {
                // The entry is encrypted even when it is empty. An empty entry then resets
                // passUpdated to 0, the status to "not set" and the button to "add", while any
                // other entry stamps the current time.
                identity.password = Crypto.encrypt(password, User.getPassword(getActivity()));
                if(!password.isEmpty()) {
                    identity.passUpdated = System.currentTimeMillis();
                    passwordStatus.setText(getResources().getString(R.string.updated) + " " + DateUtils.getRelativeTimeSpanString(identity.passUpdated));
                    passwordButton.setText(R.string.edit);
                }else{
                    identity.passUpdated = 0;
                    passwordStatus.setText(getResources().getString(R.string.not_set));
                    passwordButton.setText(R.string.add);
                }
            }

            @Override
            public void onCancel() {

            }
        });
        passwordPrompt.hideOptionRow();
        passwordPrompt.setTitle(getResources().getString(R.string.ssh_password));
        passwordPrompt.setMessage(getResources().getString(R.string.which_would_you_like_to_use));

        if(getActivity() != null && !getActivity().isFinishing()) {
            passwordPrompt.show();
        }
    }

    public void showPrivateKeyPrompt(View view) {

        if(getActivity() == null){
            return;
        }

        // Tells the prompt whether a key already exists. A null identity counts as having no key.
        boolean hasKey = (this.identity != null) && this.identity.hasPrivateKey();

        this.privateKeyPrompt = new PrivateKeyPrompt(this, getActivity(), hasKey, new PrivateKeyPrompt.PrivateKeyPromptListener() {
            @Override
            public void onPrivateKeyEntered(String key) {
                // A new key is stored encrypted, and privatekeyPassword is reset to "" so a
                // passphrase from the previous key is not kept. An empty entry clears the key and
                // the passphrase as plain empty strings and resets keyUpdated to 0.
                if(!key.isEmpty()) {
                    identity.privatekey = Crypto.encrypt(key, User.getPassword(getActivity()));
                    identity.privatekeyPassword = "";

                    identity.keyUpdated = System.currentTimeMillis();
                    keyStatus.setText(getResources().getString(R.string.updated) + " " + DateUtils.getRelativeTimeSpanString(identity.keyUpdated));

                    privateKeyButton.setText(R.string.edit);
                }else{
                    identity.privatekey = "";
                    identity.privatekeyPassword = "";
                    identity.keyUpdated = 0;

                    keyStatus.setText(getResources().getString(R.string.not_set));

                    privateKeyButton.setText(R.string.add);
                }
            }

            @Override
            public void onCancel() {
            }
        });

        if(getActivity() != null && !getActivity().isFinishing()) {
            privateKeyPrompt.show();
        }
    }

    public static EditText getNicknameInput(ManageIdentityFragment fragment) {
        return fragment.nicknameInput;
    }

    public static EditText getUsernameInput(ManageIdentityFragment fragment) {
        return fragment.usernameInput;
    }

    public void saveIdentity(){

        // A username that is empty or only spaces is rejected.
        if (usernameInput.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), R.string.username_is_required, Toast.LENGTH_SHORT).show();
        }else{
            identity.nickname = nicknameInput.getText().toString().trim();
            identity.username = usernameInput.getText().toString().trim();

            // A NullPointerException here aborts the save silently: the connection is not updated
            // and the listener is not told. A SQLException shows a toast and aborts too.
            try {
                // createOrUpdate inserts a new row or updates the existing one for this identity.
                DB.createDao(Identity.class, getActivity()).createOrUpdate(identity);
            }catch(NullPointerException e){
                e.printStackTrace();
                return;
            } catch (SQLException e) {
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }

            // This runs only after a successful DB write, so the connection is given the identity
            // as it was stored.
            if(connectionProvider != null && updateConnection) {
                connectionProvider.getConnection().setIdentity(identity, getActivity());
            }

            if(this.listener != null){
                this.listener.onIdentitySaved(identity);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of picking a private key file
        if(requestCode == PrivateKeyPrompt.REQUEST_CODE_PICK_KEY ){
            if(resultCode == Activity.RESULT_OK){
                if(data != null && privateKeyPrompt != null) {
                    Uri uri = data.getData();
                    privateKeyPrompt.importKeyFromUri(uri);
                }
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The listener is told before the base class handles the cancel.
        if(listener != null){
            listener.onCancel();
        }

        super.onCancel(dialog);
    }

    /**
     * A Connection is stored as the ConnectionProvider that saveIdentity uses.
     */
    public void setConnection(Connection connection) {
        this.connectionProvider = connection;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public void setListener(OnIdentityDialogCompleteListener listener) {
        this.listener = listener;
    }

    public interface OnIdentityDialogCompleteListener {
        public void onIdentitySaved(Identity newIdentity);
        public void onCancel();
    }

    public void addPublicKeySnippet(){
        if(getActivity() == null){
            return;
        }

        // This check does not trim, unlike saveIdentity, so a username of only spaces passes here.
        if (usernameInput.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.username_is_required, Toast.LENGTH_SHORT).show();
            return;
        }

        // The key is read from the identity's stored, encrypted field, so a key must have been
        // entered through the prompt first.
        if(identity.privatekey == null || identity.privatekey.isEmpty()){
            Toast.makeText(getActivity(), R.string.we_could_not_generate_the_public_key, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            String privateKey = Crypto.decrypt(identity.privatekey, User.getPassword(getActivity()));
            // The passphrase is decrypted with the same key as the private key. A CryptoException
            // from either decryption is caught at the end, which logs it and shows "could not
            // save".
            String privateKeyPassword = Crypto.decrypt(identity.privatekeyPassword, User.getPassword(getActivity()));

            // KeyValidator derives the public key from the private key and passphrase. It calls
            // onSuccess with the public key, or onFailure when the key type cannot be used.
            KeyValidator.validate(getActivity(), privateKey, privateKeyPassword, new KeyValidator.SnippetListener() {
                @Override
                public void onSuccess(String publicKey) {
                    StringBuilder sb = new StringBuilder();

                    // The script creates ~/.ssh with mode 700, appends the quoted key to
                    // authorized_keys and sets that file to 600. Because ">>" appends, running the
                    // snippet twice adds the key line twice.
                    sb.append("mkdir -p ~/.ssh;\n");
                    sb.append("chmod 700 ~/.ssh;\n");
                    sb.append("echo \"");
                    sb.append(publicKey);
                    sb.append("\" >> ~/.ssh/authorized_keys;\n");
                    sb.append("chmod 600 ~/.ssh/authorized_keys;\n");

                    // An existing snippet is reused unless reload() returns null, so repeated taps
                    // update one snippet rather than creating new ones.
                    if (identity.snippet == null || identity.snippet.reload() == null) {
                        identity.snippet = new Snippet();
                    }

                    String snippetName;

                    // The snippet is named after the nickname, or the username when the nickname
                    // is empty. For example, an empty nickname and username "deploy" give "Add
                    // Key: deploy".
                    if(!nicknameInput.getText().toString().isEmpty()) {
                        snippetName = nicknameInput.getText().toString();
                    }else{
                        snippetName = usernameInput.getText().toString();
                    }

                    identity.snippet.name = "Add Key: " + snippetName;
                    identity.snippet.content = sb.toString();

                    try {
                        // isUpdated() on the createOrUpdate result decides whether the toast says
                        // "updated" or "saved".
                        String message = DB.createDao(Snippet.class, getActivity()).createOrUpdate(identity.snippet).isUpdated() ? getString(R.string.snippet_updated): getString(R.string.snippet_saved);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                    } catch (SQLException e) {
                        Logger.error("ManageIdentityActivity", "Failed to save snippet: " + e.getMessage());
                        Toast.makeText(getActivity(), R.string.could_not_save, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure() {
                    super.onFailure();
                    Logger.error("ManageIdentityActivity", "Failed generate snippet from invalid public key");
                    Toast.makeText(getActivity(), R.string.incompatible_key_type, Toast.LENGTH_SHORT).show();
                }
            });

        } catch (Crypto.CryptoException e) {
            Logger.error("ManageIdentityActivity", "Failed to decrypt private key to save public key snippet");
            Toast.makeText(getActivity(), getString(R.string.could_not_save), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Must be called before the view is created, because onCreateView reads the flag only once.
     */
    public void setStandalone(boolean standalone){
        this.standalone = standalone;
    }
}
