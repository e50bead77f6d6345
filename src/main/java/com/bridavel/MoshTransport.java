/*
 * Runs a mosh session in two phases. The constructor opens a headless SSH session that runs the
 * mosh server command. Once that session exists, detectMoshServer reads its output for the port
 * and key, and each failure is mapped onto a chain failure reason; on success the key and terminfo
 * path go into the environment before the local client process starts. getProcessArgs then
 * resolves the host and passes it, with the detected port, to the bundled client binary. forceKill
 * flags the transport as stopping, signals the client and waits before the base class finishes the
 * shutdown.
 */
package com.bridavel;

import androidx.fragment.app.FragmentActivity;

import com.google.ase.Exec;
import com.bridavel.juicessh.connections.listeners.BasicTransportChainListener;
import com.bridavel.juicessh.models.Config;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.Identity;
import com.bridavel.juicessh.models.Snippet;

import dratevo.androidterm.emulatorview.TermSession;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;

public class MoshTransport
  extends LocalProcessTransport
{
  public static String moshSnippetName = "Mosh Server Command";
  public String moshKey;
  /**
   * Replaced by the port from the server's connect line.
   */
  public int moshPort = 60001;
  public ChainBuilder listener;
  public Connection connection;
  /**
   * Set by forceKill so that isRunning reports false at once, before the client process has
   * exited.
   */
  public AtomicBoolean stopping;
  public ConnectionSession sshTransport;
  
  public MoshTransport(final FragmentActivity activity, int sessionId, UUID uuid, final ChainBuilder chainBuilder, int position, Connection connection, Identity identity, Snippet snippet)
  {
    super(activity, sessionId, uuid, chainBuilder, position, connection, snippet);
    listener = chainBuilder;
    this.connection = connection;
    stopping = new AtomicBoolean(false);
    // Without an identity the chain member fails and no SSH session is opened.
    if (identity == null)
    {
      chainBuilder.onMemberFailed(this, ChainMember.FailureReason.NO_IDENTITY);
      return;
    }
    try
    {
      // An install failure is reported as a missing mosh installation and stops setup before any
      // SSH session is made.
      TerminfoInstaller.install(activity, "terminfo", 2131755023);
    }
    catch (IOException e)
    {
      chainBuilder.onMemberFailed(this, ChainMember.FailureReason.COULD_NOT_FIND_MOSH_INSTALLATION);
      return;
    }
    String serverCommand;
    // A per-connection command is used when non-empty; otherwise the configured default server
    // command is used.
    if ((connection.moshCommand != null) && (connection.moshCommand.length() > 0)) {
      serverCommand = connection.moshCommand;
    } else {
      serverCommand = Config.getValue("mosh:mosh-server", activity);
    }
    ConnectionSession serverConnection = new ConnectionSession(activity, connection);
    // Headless, with the server command attached as its snippet; this session only launches the
    // server and is disconnected in detectMoshServer.
    serverConnection.setHeadless(true);
    serverConnection.setSnippet(new Snippet(moshSnippetName, serverCommand));
    sshTransport = serverConnection.connect();
    sshTransport.getTransportChain().addListener(new BasicTransportChainListener()
    {
      @Override
      public void onTransportStarted()
      {
        Logger.debug("MoshTransport", "MOSH transport cancelled (SSH phase)");
      }
      
      @Override
      public void onSessionCreated(int id, UUID sessionUuid)
      {
        try
        {
          // Runs once the SSH session exists; each detection failure below ends the chain member
          // without starting the client.
          detectMoshServer();
        }
        catch (MoshTransport.MoshException e)
        {
          switch (e.getReason())
          {
          case REASON_NOT_INSTALLED: 
            chainBuilder.onMemberFailed(MoshTransport.this, ChainMember.FailureReason.COULD_NOT_FIND_MOSH_INSTALLATION);
            return;
          case LOCALE_NOT_AVAILABLE: 
            chainBuilder.onMemberFailed(MoshTransport.this, ChainMember.FailureReason.MOSH_LOCALE_NOT_AVAILABLE);
            return;
          case UTF8_LOCALE_REQUIRED: 
            chainBuilder.onMemberFailed(MoshTransport.this, ChainMember.FailureReason.MOSH_REQUIRES_UTF8_LOCALE);
            return;
          case REASON_TIMEOUT: 
            chainBuilder.onMemberFailed(MoshTransport.this, ChainMember.FailureReason.MOSH_SERVER_TIMED_OUT);
            return;
          case REASON_UNKNOWN: 
            chainBuilder.onMemberFailed(MoshTransport.this, ChainMember.FailureReason.COULD_NOT_DETECT_MOSH_PORT_KEY);
            return;
          default: 
            break;
          }
        }
        // The client reads its key and terminfo location from the environment, so both are set
        // before start launches the process.
        Exec.setenv("MOSH_KEY", moshKey);
        Exec.setenv("TERMINFO", activity.getFilesDir() + "/terminfo");
        MoshTransport.this.start();
      }
    });
  }
  
  public final void detectMoshServer()
    throws MoshTransport.MoshException
  {
    // A line such as "MOSH CONNECT 60002 k" sets moshPort to 60002 and moshKey to "k"; either
    // locale message aborts detection at once.
    Pattern connectPattern = Pattern.compile("^MOSH CONNECT (\\d+) (\\S+)$");
    Pattern localePattern = Pattern.compile("^The locale requested by");
    Pattern utf8Pattern = Pattern.compile("^mosh-server needs a UTF-8 native locale to run");
    MoshSshTransport ssh = (MoshSshTransport)sshTransport.getTransport();
    new FileInstaller(activity);
    Logger.debug("MoshTransport", "Attempting to detect MOSH port and security key...");
    Scanner output = new Scanner(ssh.getOutput());
    // Without a connect line within 30 s the server command is stopped and a timeout reported.
    final AtomicBoolean timedOut = new AtomicBoolean(false);
    Timer timer = new Timer("mosh-detect", true);
    timer.schedule(new TimerTask() { @Override public void run() { timedOut.set(true); sshTransport.disconnect(); } }, 30000L);
    // Reading stops at the first line that yields a key, or when the output ends.
    while (output.hasNextLine())
    {
      String line = output.nextLine();
      Matcher matcher = connectPattern.matcher(line);
      if (matcher.find())
      {
        moshPort = Integer.valueOf(matcher.group(1)).intValue();
        moshKey = matcher.group(2);
      }
      if (localePattern.matcher(line).find()) {
        throw new MoshException(MoshException.FailureReason.LOCALE_NOT_AVAILABLE);
      }
      if (utf8Pattern.matcher(line).find()) {
        throw new MoshException(MoshException.FailureReason.UTF8_LOCALE_REQUIRED);
      }
      if (moshKey != null) {
        break;
      }
    }
    timer.cancel();
    if (timedOut.get() && moshKey == null) {
      throw new MoshException(MoshException.FailureReason.REASON_TIMEOUT);
    }
    // Exit status 127 is the shell's command-not-found code; 1, or no connect line, is reported
    // as an undetected port and key.
    sshTransport.disconnect();
    // Example: a found key with status 0 returns normally; no key with status 127 skips the first
    // test and reports a missing install; status 1 is reported as unknown even when a key was
    // found.
    int exitStatus = ssh.getExitStatus();
    if (exitStatus == 1 || (moshKey == null && exitStatus != 127)) {
      throw new MoshException(MoshException.FailureReason.REASON_UNKNOWN);
    }
    if (exitStatus == 127) {
      throw new MoshException(MoshException.FailureReason.REASON_NOT_INSTALLED);
    }
  }
  
  @Override
  public String getTitle()
  {
    return "Mosh: " + connection.getDisplayName();
  }
  
  @Override
  public String getHost()
  {
    return connection.address;
  }
  
  @Override
  public TermSession getTermSession()
  {
    // Reads the inherited field after the base call, switches it to UTF-8 when it is present and
    // returns null otherwise.
    super.getTermSession();
    if (termSession != null) {
      termSession.setDefaultUTF8Mode(true);
    }
    return termSession;
  }
  
  @Override
  public boolean isPersistent()
  {
    return true;
  }
  
  @Override
  public boolean requiresAuthentication()
  {
    return false;
  }
  
  @Override
  public void forceKill()
  {
    stopping.set(true);
    // With no live client PID, nothing is signalled and the base kill is not reached from here.
    if ((pid.length > 0) && (pid[0] > 0))
    {
      int[] pids = pid;
      int length = pids.length;
      for (int n = 0; n < length; n++)
      {
        int clientPid = pids[n];
        Logger.debug("MoshTransport", "Sending SIGCONT to mosh-client PID " + clientPid);
        Exec.kill(clientPid, Exec.c);
        Logger.debug("MoshTransport", "Sending SIGTERM to mosh-client PID " + clientPid);
        Exec.kill(clientPid, Exec.b);
      }
      // Give mosh-client up to 30 seconds to exit before finishing the shutdown
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          // Polls every 500 ms until pid[0] drops to 0 or below; waited runs from 0 to 30000, so
          // there are at most 61 sleeps, about 30.5 s. An interrupted sleep is only logged and the
          // loop goes on.
          for (int waited = 0; (pid.length > 0) && (pid[0] > 0) && (waited <= 30000); waited += 500)
          {
            Logger.debug("MoshTransport", "Waiting for mosh-client to shutdown nicely...");
            try
            {
              Thread.sleep(500L);
            }
            catch (InterruptedException e)
            {
              e.printStackTrace();
            }
          }
          // Runs whether or not the client exited in time.
          MoshTransport.super.forceKill();
        }
      }).start();
    }
  }
  
  @Override
  public boolean isRunning()
  {
    // The stopping flag overrides the base check, so a transport that is being killed never
    // reports running.
    if (stopping.get()) {
      return false;
    }
    return super.isRunning();
  }
  
  @Override
  public String[] getProcessArgs()
  {
    String address = connection.address;
    InetAddress[] addresses;
    try
    {
      addresses = InetAddress.getAllByName(address);
    }
    catch (UnknownHostException e)
    {
      Logger.warn("MoshTransport", "Host resolution failed: " + connection.address);
      listener.onMemberFailed(this, ChainMember.FailureReason.UNKNOWN_HOST);
      return new String[0];
    }
    // Prefer an IPv4 address, then fall back to IPv6
    int family = 4;
    int i = 0;
    // Makes two passes over the same array. The first pass, with family 4, takes the first
    // Inet4Address; at the end of the array i resets and the second pass takes the first
    // Inet6Address. For [v6, v4] the v4 entry wins; for [v6] alone the second pass picks it; with
    // no match the unresolved name is kept.
    while ((i < addresses.length) || (family == 4))
    {
      if (i == addresses.length)
      {
        i = 0;
        family = 6;
      }
      // An empty array ends the search with the original name.
      if (addresses.length == 0) {
        break;
      }
      if ((family == 4) && ((addresses[i] instanceof Inet4Address)))
      {
        address = addresses[i].getHostAddress();
        break;
      }
      if ((family == 6) && ((addresses[i] instanceof Inet6Address)))
      {
        address = addresses[i].getHostAddress();
        break;
      }
      i++;
    }
    if (address == null)
    {
      Logger.warn("MoshTransport", "Host resolution failed: " + connection.address);
      listener.onMemberFailed(this, ChainMember.FailureReason.UNKNOWN_HOST);
      return new String[0];
    }
    if (InetAddressUtils.isIPv6Address(address)) {
      Logger.warn("MoshTransport", "Detected IPv6 Address: " + address);
    }
    // Client arguments: the host, the detected port, then a null third entry.
    return new String[] { address, String.valueOf(moshPort), null };
  }
  
  @Override
  public String getTermType()
  {
    return "xterm-256color";
  }
  
  @Override
  public String getBinaryPath()
  {
    // The client executable ships as a library file inside the app's native library directory.
    return activity.getApplicationInfo().nativeLibraryDir + "/libcom_bridavel_mosh-client.so";
  }
  
  /**
   * Carries the reason detection failed; the session listener maps each reason onto a chain
   * failure reason.
   */
  public static final class MoshException
    extends Exception
  {
    public MoshException.FailureReason reason;
    
    public MoshException(MoshException.FailureReason reason)
    {
      this.reason = reason;
    }
    
    public MoshException.FailureReason getReason()
    {
      return reason;
    }
    
    public static enum FailureReason
    {
      REASON_TIMEOUT,  REASON_NOT_INSTALLED,  LOCALE_NOT_AVAILABLE,  UTF8_LOCALE_REQUIRED,  REASON_UNKNOWN;
    }
  }
}
