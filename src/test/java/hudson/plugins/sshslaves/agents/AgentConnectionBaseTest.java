/*
 * Base class for agent connection tests that run the agent in a container: subclasses supply the
 * agent's name, container and key resource path, and may override the passphrase or adjust the
 * launcher. createPermanentAgent reads the key from the classpath and builds an SSHLauncher for
 * user root. It applies customizeLauncher before the node exists, then starts the connection
 * without waiting on the returned future.
 */
package hudson.plugins.sshslaves.agents;

import static java.nio.charset.StandardCharsets.UTF_8;

import hudson.model.Descriptor;
import hudson.model.Node;
import hudson.plugins.sshslaves.SSHLauncher;

import java.io.IOException;
import java.io.InputStream;

import org.testcontainers.containers.GenericContainer;
import org.testcontainers.junit.jupiter.Testcontainers;

@Testcontainers
abstract class AgentConnectionBaseTest {

    abstract void connectionTests() throws IOException, InterruptedException, Descriptor.FormException;

    protected abstract String getAgentName();

    protected abstract GenericContainer<?> getAgentContainer();

    protected abstract String getAgentSshKeyPath();

    protected void customizeLauncher(SSHLauncher launcher) {
    }

    protected String getAgentSshKeyPassphrase() {
        return null;
    }

    protected Node createPermanentAgent(String name, String host, int port, String keyPath, String passphrase)
            throws IOException, Descriptor.FormException {
        // A key path with no matching resource gives a null stream, so readAllBytes then throws a
        // NullPointerException.
        try (InputStream key = getClass().getResourceAsStream("/io/jenkins/plugins/sshbuildagents/ssh/agents/" + keyPath)) {
            SSHLauncher launcher = new SSHLauncher(host, port, "root", new String(key.readAllBytes(), UTF_8), passphrase);
            customizeLauncher(launcher);
            Node node = new Node(name, launcher);
            // as the host does when an agent is added
            node.toComputer().connect(false);
            return node;
        }
    }
}
