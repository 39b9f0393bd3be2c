/*
 * Checks how the SSH launcher copes with an agent whose login authenticates but never finishes. A
 * container built from classpath SSH files runs sshd on port 22, and before the tests a forced
 * sleep command is appended to its config, so each session hangs after authentication. The
 * launcher gets a five-second launch timeout and no retries, and each test creates a permanent
 * agent against the container's mapped port. One test lets the timeout cancel the launch and the
 * other interrupts the launch thread itself. Both then force another launch and check that it
 * authenticates afresh instead of reporting an existing connection.
 */
package hudson.plugins.sshslaves.agents;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.model.Computer;
import hudson.model.Descriptor;
import hudson.plugins.sshslaves.Messages;
import hudson.plugins.sshslaves.SSHLauncher;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Tags;
import org.junit.jupiter.api.Test;
import org.testcontainers.containers.GenericContainer;
import org.testcontainers.images.builder.ImageFromDockerfile;
import org.testcontainers.junit.jupiter.Container;

/**
 * The tags let a build select or skip these container-based SSH tests by name.
 */
@Tags({@Tag("AgentSSHTest"), @Tag("SSHKeyAuthenticationTest")})
class AgentHungLoginConnectionTest extends AgentConnectionBaseTest {

    private static final String SSH_AGENT_NAME = "ssh-agent-rsa";
    private static final String SSH_KEY_PATH = "ssh/rsa-key";
    private static final String SSH_KEY_PUB_PATH = SSH_KEY_PATH + ".pub";

    // This is the upper bound for every wait in this class. The launch timeout is only five
    // seconds, so reaching ninety means a launch never ended.
    private static final Duration LIMIT = Duration.ofSeconds(90);

    // Builds an image named ssh-agent-rsa-hung-login from the Dockerfile, authorized keys, key
    // pair and sshd_config found on the classpath. The false argument leaves the image in place on
    // exit, and port 22 is published on a random host port.
    @Container
    private static final GenericContainer<?> agentContainer = new GenericContainer<>(
            new ImageFromDockerfile(SSH_AGENT_NAME + "-hung-login", false)
                    .withFileFromClasspath("ssh/authorized_keys",
                            "/io/jenkins/plugins/sshbuildagents/ssh/agents/ssh-agent-rsa/ssh/authorized_keys")
                    .withFileFromClasspath(SSH_KEY_PATH,
                            "/io/jenkins/plugins/sshbuildagents/ssh/agents/ssh-agent-rsa/ssh/rsa-key")
                    .withFileFromClasspath(SSH_KEY_PUB_PATH,
                            "/io/jenkins/plugins/sshbuildagents/ssh/agents/ssh-agent-rsa/ssh/rsa-key.pub")
                    .withFileFromClasspath("ssh/sshd_config",
                            "/io/jenkins/plugins/sshbuildagents/ssh/agents/ssh-agent-rsa/ssh/sshd_config")
                    .withFileFromClasspath("Dockerfile",
                            "/io/jenkins/plugins/sshbuildagents/ssh/agents/ssh-agent-rsa/Dockerfile"))
            .withExposedPorts(22);

    @BeforeAll
    static void hangLogin() throws IOException, InterruptedException {
        // ForceCommand replaces whatever the launcher asks to run with an hour-long sleep, so
        // authentication still succeeds but the login never completes. pkill -HUP -o signals only
        // the oldest sshd so that it rereads the edited config.
        agentContainer.execInContainer("sh", "-c",
                "echo 'ForceCommand sleep 3600' >> /etc/ssh/sshd_config && pkill -HUP -o sshd");
    }

    @Override
    protected void customizeLauncher(SSHLauncher launcher) {
        // Five seconds keeps the hung login hitting the launch timeout quickly instead of waiting
        // out the sleep, and leaves time to find the launch thread after authentication.
        launcher.setLaunchTimeoutSeconds(5);
        // Set the number of retries to make the test run faster.
        launcher.setMaxNumRetries(0);
        launcher.setRetryWaitTime(0);
    }

    @Override
    @Test
    void connectionTests() throws IOException, InterruptedException, Descriptor.FormException {
        final Computer computer = createAgent();
        waitUntilLaunchEnded(computer);
        assertTrue(computer.isOffline());
        final String log = computer.getLog();
        // The first string is the launch timeout's wording and the second is the cancel message,
        // so the launch must have been ended by the timeout and not by some other failure.
        assertTrue(log.contains("did not complete within"), log);
        assertTrue(log.contains(Messages.SSHLauncher_launchCanceled()), log);
        assertNextLaunchRunsAgain(computer);
    }

    @Test
    void interruptedLaunchLeavesNoStaleConnection() throws IOException, InterruptedException, Descriptor.FormException {
        final Computer computer = createAgent();
        // wait for the SSH authentication but interrupt the launch before the
        // login finishes
        assertTimeoutPreemptively(LIMIT, () -> {
            while (!computer.getLog().contains("Authentication successful")) {
                Thread.sleep(200);
            }
        });
        // The search runs only after authentication, when the launch thread is blocked on the hung
        // login.
        Thread launch = findLaunchThread();
        assertNotNull(launch, "no thread is waiting for the launch");
        // The interrupt ends the launch from outside before its own five-second timeout fires.
        launch.interrupt();
        waitUntilLaunchEnded(computer);
        // the next launch must open a fresh connection instead of reusing
        // the connection left behind by the interrupted launch
        assertNextLaunchRunsAgain(computer);
    }

    private Computer createAgent() throws IOException, Descriptor.FormException {
        return createPermanentAgent(getAgentName(),
                agentContainer.getHost(),
                agentContainer.getMappedPort(22),
                getAgentSshKeyPath(),
                getAgentSshKeyPassphrase()).toComputer();
    }

    private static void waitUntilLaunchEnded(Computer computer) {
        assertTimeoutPreemptively(LIMIT, () -> {
            // wait until the launch is no longer connecting and has logged something
            while (computer.isConnecting() || computer.getLog().isEmpty()) {
                Thread.sleep(200);
            }
        });
    }

    private static void assertNextLaunchRunsAgain(Computer computer) throws IOException {
        assertTimeoutPreemptively(LIMIT, () -> {
            // connect(true) forces a new launch. Because the login still hangs, that launch fails
            // as well, and get on its future throws ExecutionException.
            assertThrows(ExecutionException.class, () -> computer.connect(true).get());
        });
        final String log = computer.getLog();
        // A fresh launch logs a new successful authentication, whereas reusing a leftover
        // connection would log the already-connected message.
        assertFalse(log.contains(Messages.SSHLauncher_alreadyConnected()), log);
        assertTrue(log.contains("Authentication successful"), log);
    }

    private static Thread findLaunchThread() {
        // Scans the stacks of all live threads and returns the first remoting pool thread that is
        // currently inside SSHLauncher.launch. It returns null when there is none, which the
        // caller asserts against.
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> e.getKey().getName().startsWith("Computer.threadPoolForRemoting"))
                .filter(e -> Arrays.stream(e.getValue()).anyMatch(f ->
                        f.getClassName().equals(SSHLauncher.class.getName()) && f.getMethodName().equals("launch")))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }

    @Override
    protected String getAgentName() {
        return SSH_AGENT_NAME;
    }

    @Override
    protected GenericContainer<?> getAgentContainer() {
        return agentContainer;
    }

    @Override
    protected String getAgentSshKeyPath() {
        // Resolves to ssh-agent-rsa/ssh/rsa-key, matching the private key file copied into the
        // image under ssh/rsa-key.
        return SSH_AGENT_NAME + "/" + SSH_KEY_PATH;
    }

}
