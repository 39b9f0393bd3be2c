/*
 * Runs the launcher on the shared pool; the computer comes online only after setChannel reads one
 * byte, and a launch that ends offline fails the returned future with an IOException.
 */
package hudson.model;

import hudson.slaves.ComputerLauncher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

// Stand-in for the automation server's Computer: runs the launch, keeps its log and the agent's state.
public class Computer {
    public static final ExecutorService threadPoolForRemoting = Executors.newCachedThreadPool(
            task -> new Thread(task, "Computer.threadPoolForRemoting"));

    private final String name;
    private final ComputerLauncher launcher;
    private ByteArrayOutputStream log = new ByteArrayOutputStream();
    private Future<?> launch;
    private volatile boolean online;

    Computer(String name, ComputerLauncher launcher) {
        this.name = name;
        this.launcher = launcher;
    }

    public synchronized Future<?> connect(boolean forceReconnect) {
        if (isConnecting() && !forceReconnect) {
            return launch;
        }
        online = false;
        log = new ByteArrayOutputStream();
        PrintStream logger = new PrintStream(log, true);
        launch = threadPoolForRemoting.submit(() -> {
            launcher.launch(this, () -> logger);
            if (!online) {
                throw new IOException(name + " is offline");
            }
            return null;
        });
        return launch;
    }

    public synchronized boolean isConnecting() {
        return launch != null && !launch.isDone();
    }

    public boolean isOffline() {
        return !online;
    }

    public synchronized String getLog() {
        return log.toString();
    }

    public void setChannel(InputStream agent) throws IOException {
        if (agent.read() < 0) {
            throw new IOException("The agent ended before it answered");
        }
        online = true;
    }
}
