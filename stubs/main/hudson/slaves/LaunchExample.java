/*
 * Polls every 200 ms until the launch ends, then prints the log and exits with 1 when offline.
 */
package hudson.slaves;

import hudson.model.Computer;
import hudson.model.Node;
import hudson.plugins.sshslaves.SSHLauncher;

import java.nio.file.Files;
import java.nio.file.Path;

// Does the automation server's part in a launch; arguments: HOST PORT USER PRIVATE_KEY_FILE.
public class LaunchExample {
    public static void main(String[] args) throws Exception {
        String key = Files.readString(Path.of(args[3]));
        Computer computer = new Node("example", new SSHLauncher(args[0], Integer.parseInt(args[1]), args[2], key, null))
                .toComputer();
        computer.connect(false);
        while (computer.isConnecting()) {
            Thread.sleep(200);
        }
        System.out.println(computer.getLog() + (computer.isOffline() ? "offline" : "online"));
        System.exit(computer.isOffline() ? 1 : 0);
    }
}
