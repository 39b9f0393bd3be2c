/*
 * Opens an SSH session with JSch using a private key held in memory, retries failed connections,
 * then runs the agent jar over an exec channel and passes the remote process's output stream to
 * the computer. launch submits this work to Computer.threadPoolForRemoting and waits at most
 * launchTimeoutSeconds for it, while the worker and the caller share the session field. Whatever
 * the outcome, if the computer is still offline afterwards the work is cancelled and the session
 * disconnected and cleared, so a later launch can start again.
 */
package hudson.plugins.sshslaves;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import hudson.model.Computer;
import hudson.model.TaskListener;
import hudson.slaves.ComputerLauncher;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SSHLauncher extends ComputerLauncher {
    private final String host;
    private final int port;
    private final String user;
    private final String privateKey;
    private final String passphrase;
    private int launchTimeoutSeconds = 60;
    private int maxNumRetries = 3;
    private int retryWaitTime = 5;
    /**
     * The worker thread writes this and launch reads and clears it, hence volatile; while it is
     * non-null a further launch logs a message and returns without connecting.
     */
    private volatile Session session;

    public SSHLauncher(String host, int port, String user, String privateKey, String passphrase) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.privateKey = privateKey;
        this.passphrase = passphrase;
    }

    public void setLaunchTimeoutSeconds(int launchTimeoutSeconds) {
        this.launchTimeoutSeconds = launchTimeoutSeconds;
    }

    public void setMaxNumRetries(int maxNumRetries) {
        this.maxNumRetries = maxNumRetries;
    }

    public void setRetryWaitTime(int retryWaitTime) {
        this.retryWaitTime = retryWaitTime;
    }

    @Override
    public void launch(Computer computer, TaskListener listener) throws InterruptedException {
        PrintStream logger = listener.getLogger();
        if (session != null) {
            logger.println(Messages.SSHLauncher_alreadyConnected());
            return;
        }
        Future<?> work = Computer.threadPoolForRemoting.submit(() -> {
            JSch jsch = new JSch();
            jsch.addIdentity(user, privateKey.getBytes(UTF_8), null, passphrase == null ? null : passphrase.getBytes(UTF_8));
            // With maxNumRetries 3, connect is tried up to 4 times (attempts 0 to 3), sleeping
            // retryWaitTime seconds after each failure but the last. The last failure is rethrown
            // and reaches launch as an ExecutionException.
            for (int attempt = 0; ; attempt++) {
                // The session goes into the field before connect is called, so the finally block
                // in launch can disconnect it even while an attempt is still running.
                session = jsch.getSession(user, host, port);
                session.setConfig("StrictHostKeyChecking", "no");
                try {
                    session.connect();
                    break;
                } catch (JSchException e) {
                    logger.println("Connection failed: " + e.getMessage());
                    if (attempt >= maxNumRetries) {
                        throw e;
                    }
                    Thread.sleep(retryWaitTime * 1000L);
                }
            }
            logger.println("Authentication successful");
            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand("java -jar agent.jar");
            channel.setErrStream(logger, true);
            InputStream agent = channel.getInputStream();
            channel.connect();
            // setChannel is what brings the computer online, and the finally block below checks
            // exactly that state.
            computer.setChannel(agent);
            return null;
        });
        try {
            work.get(launchTimeoutSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            logger.println("Launch did not complete within " + launchTimeoutSeconds + " seconds");
            logger.println(Messages.SSHLauncher_launchCanceled());
        } catch (InterruptedException e) {
            logger.println(Messages.SSHLauncher_launchCanceled());
            throw e;
        } catch (ExecutionException e) {
            logger.println("Launch failed: " + e.getCause());
        } finally {
            if (computer.isOffline()) {
                work.cancel(true);
                if (session != null) {
                    session.disconnect();
                }
                session = null;
            }
        }
    }
}
