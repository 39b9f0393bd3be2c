/*
 * Runs the Jenkins harness's injected plugin checks for the ssh-slaves plugin in group
 * org.jenkins-ci.plugins, using its compiled classes directory.
 */
package org.alrenor.plugins.ssh_slaves;

import org.jvnet.hudson.test.injected.InjectedTestBase;

class InjectedTest extends InjectedTestBase {
    InjectedTest() {
        super(
                "org.jenkins-ci.plugins",
                "ssh-slaves",
                "3.1110.v4a_3c63ea_ed99",
                "/home/jenkins/agent/workspace/lugins_ssh-agents-plugin_PR-1005/target/classes",
                true);
    }
}
