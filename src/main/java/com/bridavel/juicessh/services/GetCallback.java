/*
 * Starts a download job: once a shell is available it builds a GetsController from the remote
 * sources, local targets and options, registers it in the shared SftpPluginService.jobs list and
 * starts it. The controller's index in that list becomes its job id, which the service's Receiver
 * and the binder use to find it again. The client listener is called only from onFailure.
 */
package com.bridavel.juicessh.services;

import android.content.Intent;
import android.os.RemoteException;

import com.bridavel.FinalSshTransport;
import com.bridavel.GetsController;
import com.bridavel.Logger;
import com.bridavel.juicessh.models.PluginLog;
import com.bridavel.juicessh.pluginlibrary.listeners.ICommandSuccessListener;
import com.bridavel.libssh.adapter.SSHSftp;

public class GetCallback implements SftpPluginService.OnActiveSftpShellListener {

    public final ICommandSuccessListener listener;
    /**
     * Passed as is to GetsController together with to and opts; how entries are paired is left to
     * the controller.
     */
    public final String[] from;
    public final SftpBinder binder;
    public final String logTag;
    public final String[] to;
    public final String[] opts;

    public GetCallback(SftpBinder binder, String logTag, String[] from, String[] to, String[] opts, ICommandSuccessListener listener) {
        this.binder = binder;
        this.logTag = logTag;
        this.from = from;
        this.to = to;
        this.opts = opts;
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
            GetsController gets = new GetsController(transport, from, to, opts);

            // The job id is the controller's index in the job list
            synchronized (SftpPluginService.jobs)
            {
                // Size and add run under the jobs lock as one step for code that also locks jobs;
                // e.g. with jobs at indexes 0 to 2 the new controller goes to index 3 and gets id
                // 3.
                int pos = SftpPluginService.jobs.size();
                SftpPluginService.jobs.add(pos, gets);
                gets.setJobId(pos);
                Logger.info("SftpPluginService", "Added new gets controller with job id: " + pos);
            }
            // Started after the lock is released, so the lock covers only registration.
            gets.start();
        } catch (GetsController.GetsException e) {
            e.printStackTrace();
            // A GetsException is only broadcast; the client listener is not told.
            Intent sendIntent = new Intent("com.bridavel.juicessh.sftp.error_message")
                    .putExtra("message", e.getMessage());
            binder.service.sendBroadcast(sendIntent);
        }
    }
}
