/*
 * Here launch is abstract and takes a Computer, whereas the automation server's
 * ComputerLauncher.launch takes a SlaveComputer and has a body.
 */
package hudson.slaves;

import hudson.model.Computer;
import hudson.model.TaskListener;

import java.io.IOException;

// Stand-in for the automation server's ComputerLauncher.
public abstract class ComputerLauncher {
    public abstract void launch(Computer computer, TaskListener listener) throws IOException, InterruptedException;
}
