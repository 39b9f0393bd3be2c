/*
 * Loads every .class file under the classes directory by name, which runs static initializers;
 * finding no classes fails the test only when requireClasses is true.
 */
package org.jvnet.hudson.test.injected;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

// Stand-in for the automation server's test harness: every class the build made must load.
public abstract class InjectedTestBase {
    private final String coordinates;
    private final Path classes;
    private final boolean requireClasses;

    protected InjectedTestBase(String groupId, String artifactId, String version, String classesDirectory,
            boolean requireClasses) {
        coordinates = groupId + ":" + artifactId + ":" + version;
        classes = Path.of(new File(classesDirectory).isDirectory() ? classesDirectory : System.getProperty("classes"));
        this.requireClasses = requireClasses;
    }

    @Test
    public void classesLoad() throws Exception {
        List<String> names = Files.walk(classes).map(file -> classes.relativize(file).toString())
                .filter(name -> name.endsWith(".class")).toList();
        assertFalse(requireClasses && names.isEmpty(), coordinates + " has no classes in " + classes);
        for (String name : names) {
            Class.forName(name.replace(".class", "").replace('/', '.'));
        }
    }
}
