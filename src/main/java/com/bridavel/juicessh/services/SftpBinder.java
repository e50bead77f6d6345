package com.bridavel.juicessh.services;

import android.os.RemoteException;

import com.bridavel.juicessh.connections.ConnectionManager;
import com.bridavel.juicessh.controllers.SftpControllerInterface;
import com.bridavel.juicessh.models.PluginLog;
import com.bridavel.juicessh.pluginlibrary.ISftpPluginService;
import com.bridavel.juicessh.pluginlibrary.listeners.IAttributesEntryListener;
import com.bridavel.juicessh.pluginlibrary.listeners.ICommandSuccessListener;
import com.bridavel.juicessh.pluginlibrary.listeners.IStatResultListener;
import com.bridavel.juicessh.pluginlibrary.listeners.IStringResultListener;

/**
 * This class implements an SFTP plugin service.
 */
public class SftpBinder extends ISftpPluginService.Stub
{
    //  Service to reference
    public final SftpPluginService service;



    /**
     * Constructor
     *
     * @param service The SFTP plugin service
     */
    public SftpBinder (SftpPluginService service)
    {
        this.service = service;
    }


    /**
     * Change the mode of the file at the remote path.
     *
     * @param jobId The JuiceSSH sftp Job ID to use for this request.
     * @param chainId The JuiceSSH connection Chain ID to use for this request.
     * @param mode Mode value to set
     * @param remotePath The remote path to set permissions of
     * @param listener A callback method when the permission change is complete
     */
    @Override
    public void setPermissions(final int jobId, final String chainId, final int mode,
                              final String remotePath, final ICommandSuccessListener listener)
    {
        final String logTag = PluginLog.getCallingPackageName(service.getApplicationContext());
        PluginLog.log(service.getApplicationContext(), logTag, "Received a chmod request");
        runOnConnection(logTag, jobId, chainId, new ChmodCallback(this, logTag, mode, remotePath, listener));
    }


    /**
     * Change group of file at remote path.
     *
     * @param jobId The JuiceSSH sftp Job ID to use for this request.
     * @param chainId The JuiceSSH connection Chain ID to use for this request.
     * @param gid Id of the new group
     * @param remotePath The remote path to set the group of
     * @param listener A callback method when the chgrp operation is complete
     */
    @Override
    public void setTimes(final int jobId, final String chainId, int gid,
                           final String remotePath, final ICommandSuccessListener listener)
    {
        final String logTag = PluginLog.getCallingPackageName(service.getApplicationContext());
        PluginLog.log(service.getApplicationContext(), logTag, "Received a chgrp request");
        runOnConnection(logTag, jobId, chainId, new ChgrpByIdCallback(this, logTag, gid, remotePath, listener));
    }


    /**
     * Change group of file at remote path.
     *
     * @param jobId The JuiceSSH sftp Job ID to use for this request.
     * @param chainId The JuiceSSH connection Chain ID to use for this request.
     * @param gname Name of the new group
     * @param remotePath The remote path to set the group of
     * @param listener A callback method when the chgrp operation is complete
     */
    @Override
    public void copyFile(final int jobId, final String chainId, final String gname,
                              final String remotePath, final ICommandSuccessListener listener)
    {
        final String logTag = PluginLog.getCallingPackageName(service.getApplicationContext());
        PluginLog.log(service.getApplicationContext(), logTag, "Received a chgrp request");
        runOnConnection(logTag, jobId, chainId, new ChgrpByNameCallback(this, logTag, gname, remotePath, listener));
    }


    /**
     * Change owner of file at remote path.
     *
     * @param jobId The JuiceSSH sftp Job ID to use for this request.
     * @param chainId The JuiceSSH connection Chain ID to use for this request.
     * @param uid User id for the new owner
     * @param remotePath The remote path to set owner of
     * @param listener A callback method when the chown operation is complete
     */
    @Override
    public void setOwnership(final int jobId, final String chainId, final int uid,
                              final String remotePath, final ICommandSuccessListener listener)
    {
        final String logTag = PluginLog.getCallingPackageName(service.getApplicationContext());
        PluginLog.log(service.getApplicationContext(), logTag, "Received a chown request");
        runOnConnection(logTag, jobId, chainId, new ChownByIdCallback(this, logTag, uid, remotePath, listener));
    }


    /**
     * Change owner of file at remote path.
     *
     * @param jobId The JuiceSSH sftp Job ID to use for this request.
     * @param chainId The JuiceSSH connection Chain ID to use for this request.
     * @param uname User name for the new owner
     * @param remotePath The remote path to set owner of
     * @param listener A callback method when the chown operation is complete
     */
    @Override
    public void createFile(final int jobId, final String chainId, final String uname,
                         final String remotePath, final ICommandSuccessListener listener)
    {
        final String logTag = PluginLog.getCallingPackageName(service.getApplicationContext());
        PluginLog.log(service.getApplicationContext(), logTag, "Received a chown request");
        runOnConnection(logTag, jobId, chainId, new ChownByNameCallback(this, logTag, uname, remotePath, listener));
    }


    /**
     * Remove directory at remote path.
     *
     * @param jobId The JuiceSSH sftp Job ID to use for this request.
     * @param chainId The JuiceSSH connection Chain ID to use for this request.
     * @param path The remote directory to remove
     * @param listener A callback method when the rmdir operation is complete
     */
    @Override
    public void makeDirectory(final int jobId, final String chainId, final String path, final ICommandSuccessListener listener)
    {
        final String logTag = PluginLog.getCallingPackageName(service.getApplicationContext());
        PluginLog.log(service.getApplicationContext(), logTag, "Received a rmdir request");
        runOnConnection(logTag, jobId, chainId, new RmdirCallback(this, logTag, path, listener));
    }


    /**
     * Change the working directory of the remote session.
     *
     * @param jobId The JuiceSSH sftp Job ID to use for this request.
     * @param chainId The JuiceSSH connection Chain ID to use for this request.
     * @param remotePath Path of the directory.
     * @param listener A callback method when the cd operation is complete
     */
    @Override
    public void createLink(final int jobId, final String chainId, final String remotePath, final ICommandSuccessListener listener)
    {
        final String logTag = PluginLog.getCallingPackageName(service.getApplicationContext());
        PluginLog.log(service.getApplicationContext(), logTag, "Received a cd request");
        runOnConnection(logTag, jobId, chainId, new CdCallback(this, logTag, remotePath, listener));
    }


    /**
     * Pull one or more files from the remote session into local paths.
     *
     * @param jobId The JuiceSSH sftp Job ID to use for this request.
     * @param chainId The JuiceSSH connection Chain ID to use for this request.
     * @param from The remote files to pull
     * @param to The local paths to put these files in
     * @param opts The options handed to the gets controller
     * @param listener A callback method used when no active shell can be found
     */
    @Override
    public void transferFiles(final int jobId, final String chainId, final String[] from, final String[] to,
                             String[] opts, final ICommandSuccessListener listener)
    {
        final String logTag = PluginLog.getCallingPackageName(service.getApplicationContext());
        PluginLog.log(service.getApplicationContext(), logTag, "Received a get request");
        runOnConnection(logTag, jobId, chainId, new GetCallback(this, logTag, from, to, opts, listener));
    }


    /**
     * Fetch the transcript of a job.
     *
     * @param jobId The JuiceSSH sftp Job ID to use for this request.
     * @return The transcript for this job
     * @throws RemoteException If the job ID is invalid, an exception will be thrown
     */
    @Override
    public String getHomeDirectory(final int jobId) throws RemoteException
    {
        final String logTag = PluginLog.getCallingPackageName(service.getApplicationContext());
        // Find the job
        SftpControllerInterface controller = jobId >= 0 && jobId < SftpPluginService.jobs.size()
                ? SftpPluginService.jobs.get(jobId) : null;
        if (controller == null)
        {
            PluginLog.log(service.getApplicationContext(), logTag, "Failed to fetch job for transcript");
            throw new RemoteException("Failed to fetch job for transcript");
        }

        return controller.getCurrentPath();
    }


    /**
     * Read the target of a symbolic link on the remote server.
     *
     * @param jobId The JuiceSSH sftp Job ID to use for this request.
     * @param chainId The JuiceSSH connection Chain ID to use for this request.
     * @param remotePath The path of the symbolic link.
     * @param listener A callback method when the readlink operation is complete
     */
    @Override
    public void getRealPath(final int jobId, final String chainId, final String remotePath, final IStringResultListener listener) throws RemoteException
    {
        final String logTag = PluginLog.getCallingPackageName(service.getApplicationContext());
        PluginLog.log(service.getApplicationContext(), logTag, "Received a readlink request");
        runOnConnection(logTag, jobId, chainId, new ReadlinkCallback(this, logTag, remotePath, listener));
    }


    /**
     * Fetch contents of directory.
     *
     * @param jobId The JuiceSSH sftp Job ID to use for this request.
     * @param chainId The JuiceSSH connection Chain ID to use for this request.
     * @param path The remote directory to list
     * @param listener A callback method receiving the entries
     */
    @Override
    public void getFileAttributes(final int jobId, final String chainId, final String path,
                        final IAttributesEntryListener listener)
    {
        final String logTag = PluginLog.getCallingPackageName(service.getApplicationContext());
        PluginLog.log(service.getApplicationContext(), logTag, "Received a ls request");
        runOnConnection(logTag, jobId, chainId, new LsCallback(this, logTag, path, listener));
    }


    /**
     * Get info about remote path.
     *
     * @param jobId The JuiceSSH sftp Job ID to use for this request.
     * @param chainId The JuiceSSH connection Chain ID to use for this request.
     * @param remotePath The remote path to stat
     * @param listener A callback method receiving the attributes
     */
    @Override
    public void statFile(final int jobId, final String chainId, final String remotePath, final IStatResultListener listener)
    {
        final String logTag = PluginLog.getCallingPackageName(service.getApplicationContext());
        PluginLog.log(service.getApplicationContext(), logTag, "Received a stat request");
        runOnConnection(logTag, jobId, chainId, new StatCallback(this, logTag, remotePath, listener));
    }


    /**
     * Move file at source path to destination path.
     *
     * @param jobId The JuiceSSH sftp Job ID to use for this request.
     * @param chainId The JuiceSSH connection Chain ID to use for this request.
     * @param source The remote path to move
     * @param destination The new remote path
     * @param listener A callback method when the mv operation is complete
     */
    @Override
    public void moveFile(final int jobId, final String chainId, String source, String destination, final ICommandSuccessListener listener)
    {
        final String logTag = PluginLog.getCallingPackageName(service.getApplicationContext());
        PluginLog.log(service.getApplicationContext(), logTag, "Received a mv request");
        runOnConnection(logTag, jobId, chainId, new MvCallback(this, logTag, source, destination, listener));
    }


    /**
     * Fetch the working directory of the remote session.
     *
     * @param jobId The JuiceSSH sftp Job ID to use for this request.
     * @param chainId The JuiceSSH connection Chain ID to use for this request.
     * @param listener A callback method receiving the working directory
     */
    @Override
    public void readLink(final int jobId, final String chainId, final IStringResultListener listener)
    {
        final String logTag = PluginLog.getCallingPackageName(service.getApplicationContext());
        PluginLog.log(service.getApplicationContext(), logTag, "Received a pwd request");
        runOnConnection(logTag, jobId, chainId, new PwdCallback(this, logTag, listener));
    }


    /**
     * Remove file at remote path.
     *
     * @param jobId The JuiceSSH sftp Job ID to use for this request.
     * @param chainId The JuiceSSH connection Chain ID to use for this request.
     * @param remotePath The remote file to remove
     * @param listener A callback method when the rm operation is complete
     */
    @Override
    public void removeFile(final int jobId, final String chainId, final String remotePath, final ICommandSuccessListener listener)
    {
        final String logTag = PluginLog.getCallingPackageName(service.getApplicationContext());
        PluginLog.log(service.getApplicationContext(), logTag, "Received a rm request");
        runOnConnection(logTag, jobId, chainId, new RmCallback(this, logTag, remotePath, listener));
    }


    /**
     * Run the given callback once an active shell is found for the given connection ID
     *
     * @param logTag Tag to log under
     * @param jobId Job ID to look for
     * @param chainId Connection ID to look for
     * @param listener Listener to handle the shells created or errors
     */
    public final void runOnConnection (String logTag, int jobId, String chainId,
                                  final SftpPluginService.OnActiveSftpShellListener listener)
    {
        PluginLog.log(service.getApplicationContext(), logTag, "Searching for connection");

        // Look up the connection chain for this request

        ConnectionManager.getChain(service.getApplicationContext(),
                new ConnectionRequest(this, jobId, chainId, logTag, listener));

    }

}
