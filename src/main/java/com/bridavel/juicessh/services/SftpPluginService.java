package com.bridavel.juicessh.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import com.bridavel.FinalSshTransport;
import com.bridavel.Logger;
import com.bridavel.juicessh.controllers.SftpControllerInterface;
import com.bridavel.libssh.adapter.SSHSftp;

import java.util.Vector;

public class SftpPluginService extends Service
{
    // Controllers, indexed by job id
    public static final Vector<SftpControllerInterface> jobs = new Vector();


    public SftpPluginService()
    {
        new Handler();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new SftpBinder(this);
    }



    @Override
    public boolean onUnbind(Intent intent)
    {
        return super.onUnbind(intent);
    }



    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger.debug("SftpPluginService", "Received an Sftp Service intent");
            Uri data = intent.getData();
            if (data == null)
            {
                Logger.error("SftpPluginService", "Intent has no data. Sftp Service intents require data with the host as job id.");
            }
            else
            {
                int jobId;
                try
                {
                    jobId = Integer.parseInt(data.getHost());
                }
                catch (NumberFormatException|NullPointerException e)
                {
                    Logger.error("SftpPluginService", "Improperly formatted Sftp Service intent. Host should be job id.");
                    return;
                }
                SftpControllerInterface controller = jobId >= 0 && jobId < jobs.size() ? jobs.get(jobId) : null;
                if (controller == null)
                {
                    Logger.error("SftpPluginService", "Could not find job with that ID!");
                }
                else
                {
                    switch(intent.getAction())
                    {
                        case "com.bridavel.juicessh.action.SFTP_CANCEL":
                            Logger.info("SftpPluginService", "Cancelling sftp job (ID:" + jobId + ")");
                            controller.cancel(true);
                            break;
                        case "com.bridavel.juicessh.action.SFTP_RESUME":
                            Logger.info("SftpPluginService", "Resuming sftp job (ID:" + jobId + ")");
                            controller.start();
                            break;
                        case "com.bridavel.juicessh.action.SFTP_PAUSE":
                            Logger.info("SftpPluginService", "Pausing sftp job (ID:" + jobId + ")");
                            controller.pause();
                            break;
                    }
                }
            }
        }
    }



    /**
     * This interface is for communicating an active SFTP shell from a SSH session.
     *
     * When you are running an operation using an active shell, those events occur.
     */
    public static interface OnActiveSftpShellListener
    {
        /**
         * When no active SFTP shell could be provided.
         *
         * This error string is passed along directly to the plugin.
         *
         * @param error The reason the shell could not be provided
         */
        public void onFailure (String error);

        /**
         * When you have an active sftp shell to work with.
         *
         * @param transport The transport the shell belongs to
         * @param sftp The active SFTP shell
         */
        public void onShell (FinalSshTransport transport, SSHSftp sftp);
    }



}
