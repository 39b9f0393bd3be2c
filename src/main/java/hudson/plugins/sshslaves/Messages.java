/*
 * Returns the fixed English texts that SSHLauncher logs when a launch is canceled or skipped.
 */
package hudson.plugins.sshslaves;

public class Messages {
    public static String SSHLauncher_launchCanceled() {
        return "Launch canceled.";
    }

    public static String SSHLauncher_alreadyConnected() {
        return "Already connected.";
    }
}
