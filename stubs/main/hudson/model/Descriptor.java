package hudson.model;

// Stand-in for the automation server's Descriptor: only its form error.
public class Descriptor {
    public static class FormException extends Exception {
    }
}
