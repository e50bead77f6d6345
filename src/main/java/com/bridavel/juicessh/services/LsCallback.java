/*
 * Lists a remote directory once ConnectionRequest supplies a live SFTP shell and sends the entries
 * to the client. A shell lookup error goes to the client's onError. onShell turns each
 * AttributesEntry from listDirectory into a ParcelableAttributesEntry and sends the array through
 * onEntries; an SshException goes to onResult and an error_message broadcast. A RemoteException
 * while replying is logged and broadcast.
 */
package com.bridavel.juicessh.services;

import android.content.Intent;
import android.os.RemoteException;

import com.bridavel.AttributesEntry;
import com.bridavel.FinalSshTransport;
import com.bridavel.SshException;
import com.bridavel.juicessh.models.PluginLog;
import com.bridavel.juicessh.pluginlibrary.listeners.IAttributesEntryListener;
import com.bridavel.juicessh.pluginlibrary.parcelables.ParcelableAttributesEntry;
import com.bridavel.libssh.adapter.SSHSftp;

import java.util.Vector;

public class LsCallback implements SftpPluginService.OnActiveSftpShellListener {

    /**
     * Receives the entries through onEntries and errors through onError or onResult.
     */
    public final IAttributesEntryListener listener;
    public final String path;
    public final SftpBinder binder;
    public final String logTag;

    public LsCallback(SftpBinder binder, String logTag, String path, IAttributesEntryListener listener) {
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
            PluginLog.log(binder.service.getApplicationContext(), logTag, "Failed to relay failure");
            e.printStackTrace();
        }
    }

    @Override
    public void onShell(FinalSshTransport transport, SSHSftp sftp) {
        PluginLog.log(binder.service.getApplicationContext(), logTag, "Got an active shell");
        try {
            try {
                // Any SshException here means no entries are sent, only the error text.
                Vector<AttributesEntry> vec = sftp.listDirectory(path);
                PluginLog.log(binder.service.getApplicationContext(), logTag, "Successful ls");
                // Copies the Vector into an array that can cross the binder; a listing of 3
                // entries gives a length-3 array with list[i] built from vec.get(i), in Vector
                // order. An empty directory gives an empty array, which is still sent.
                ParcelableAttributesEntry[] list = new ParcelableAttributesEntry[vec.size()];
                for(int i = 0; i < vec.size(); i++) {
                    AttributesEntry attrs = vec.get(i);
                    list[i] = new ParcelableAttributesEntry(attrs);
                }
                // Sent once, after every entry is converted, so the client gets the whole listing
                // in one call.
                listener.onEntries(list);
            } catch (SshException e) {
                e.printStackTrace();
                PluginLog.log(binder.service.getApplicationContext(), logTag, "Failed ls");

                // The listing failure is reported as a result string through onResult.
                listener.onResult(e.getMessage());
                Intent sendIntent = new Intent("com.bridavel.juicessh.sftp.error_message")
                        .putExtra("message", e.getMessage());
                binder.service.sendBroadcast(sendIntent);
            }
        } catch (RemoteException e1) {
            // Also covers a failed onEntries call, so an undelivered listing is broadcast as an
            // error.
            PluginLog.log(binder.service.getApplicationContext(), logTag, "Failed to relay failure");
            e1.printStackTrace();

            Intent sendIntent = new Intent("com.bridavel.juicessh.sftp.error_message")
                    .putExtra("message", e1.getMessage());
            binder.service.sendBroadcast(sendIntent);
        }
    }
}
