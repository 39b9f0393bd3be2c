package hudson.model;

import hudson.slaves.ComputerLauncher;

// Stand-in for the automation server's Node: a named agent and its one computer.
public class Node {
    private final Computer computer;

    public Node(String name, ComputerLauncher launcher) {
        computer = new Computer(name, launcher);
    }

    public Computer toComputer() {
        return computer;
    }
}
