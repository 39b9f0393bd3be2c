package hudson.model;

import java.io.PrintStream;

// Stand-in for the automation server's TaskListener.
public interface TaskListener {
    PrintStream getLogger();
}
