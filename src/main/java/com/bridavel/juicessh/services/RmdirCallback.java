/*
 * Removes a remote directory once ConnectionRequest supplies a live SFTP shell. A failure to get a
 * shell is passed to the client's onError and only logged if that call fails. onShell calls
 * removeDirectory and answers with onSuccess, or with onResult and an error_message broadcast
 * carrying the SshException text. A RemoteException raised while answering is logged and
 * broadcast.
 */
package com.bridavel.juicessh.services;

import android.content.Intent;
import android.os.RemoteException;

import com.bridavel.FinalSshTransport;
import com.bridavel.SshException;
import com.bridavel.juicessh.models.PluginLog;
import com.bridavel.juicessh.pluginlibrary.listeners.ICommandSuccessListener;
import com.bridavel.libssh.adapter.SSHSftp;

public class RmdirCallback implements SftpPluginService.OnActiveSftpShellListener {

    public final ICommandSuccessListener listener;
    /**
     * Directory path passed as is to removeDirectory; files go through RmCallback and deleteFile
     * instead.
     */
    public final String path;
    public final SftpBinder binder;
    public final String logTag;

    public RmdirCallback(SftpBinder binder, String logTag, String path, ICommandSuccessListener listener) {
        this.binder = binder;
        this.logTag = logTag;
        this.path = path;
        this.listener = listener;
    }

    @Override
    public void onFailure(String error) {
        PluginLog.log(binder.service.getApplicationContext(), logTag, "Failed to get an active shell");
        try {
            listener.onError(error);
        } catch (RemoteException e) {
            e.printStackTrace();
            PluginLog.log(binder.service.getApplicationContext(), logTag, "Failed to relay failure");
        }
    }

    @Override
    public void onShell(FinalSshTransport transport, SSHSftp sftp) {
        PluginLog.log(binder.service.getApplicationContext(), logTag, "Got an active shell");

        try {
            try {
                // If removeDirectory throws, control goes straight to the SshException handler and
                // onSuccess is never called.
                sftp.removeDirectory(path);
                PluginLog.log(binder.service.getApplicationContext(), logTag, "Successful rmdir");
                listener.onSuccess();
            } catch (SshException e) {
                e.printStackTrace();
                PluginLog.log(binder.service.getApplicationContext(), logTag, "Failed rmdir");

                // The server error reaches the client as a result string through onResult, not
                // through onError.
                listener.onResult(e.getMessage());
                Intent sendIntent = new Intent("com.bridavel.juicessh.sftp.error_message")
                        .putExtra("message", e.getMessage());
                binder.service.sendBroadcast(sendIntent);
            }
        } catch (RemoteException e1) {
            // Reached when either reply to the client throws, including a success that could not
            // be delivered.
            PluginLog.log(binder.service.getApplicationContext(), logTag, "Failed to relay failure");
            e1.printStackTrace();

            Intent sendIntent = new Intent("com.bridavel.juicessh.sftp.error_message")
                    .putExtra("message", e1.getMessage());
            binder.service.sendBroadcast(sendIntent);
        }
    }
}
