package com.ralnoro.deployment.agent.jmx.client.example;

import com.ralnoro.deployment.agent.jmx.client.internal.AgentMBeanProvider;
import com.ralnoro.deployment.agent.stub.StandInAgent;
import com.ralnoro.deployment.common.control.AgentMBean;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Properties;

/**
 * An example caller of the library.
 * <ul>
 * <li>{@code HOST [SECURITY_PROPERTIES_FILE]}: connects to the agent on the host and prints the progress of whatever it
 * provisions until a line is read from the standard input.</li>
 * <li>{@code --local PRODUCT...}: attaches to a stand-in agent in this JVM and prints the progress of its provisioning
 * of the products.</li>
 * </ul>
 */
public class AgentClientExample {
	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: AgentClientExample HOST [SECURITY_PROPERTIES_FILE] | --local PRODUCT...");
			System.exit(2);
		}
		AgentMBeanProvider provider = new AgentMBeanProvider();
		provider.start();
		Properties props = new Properties();
		if ("--local".equals(args[0])) {
			// The host's part, which a real application's embedded agent does.
			StandInAgent localAgent = new StandInAgent(true);
			localAgent.register(ManagementFactory.getPlatformMBeanServer());

			provider.setLocalAgent(localAgent);
			provider.startAgent(null, props);
			localAgent.provision(Arrays.asList(args).subList(1, args.length));
			System.out.println("stopAgent: " + provider.stopAgent(null));
		} else {
			String host = args[0];
			if (args.length > 1) {
				try (Reader reader = new FileReader(args[1])) {
					props.load(reader);
				}
			}
			boolean available = provider.isAgentAvailable(host, props);
			System.out.println("Agent available at " + host + ": " + available);
			if (available) {
				AgentMBean agent = provider.startAgent(host, props);
				System.out.println("Provisioning supported: " + agent.isProvisioningSupported());
				System.out.println("Showing the agent's provisioning progress; press Enter to stop.");
				new BufferedReader(new InputStreamReader(System.in)).readLine();
				System.out.println("stopAgent: " + provider.stopAgent(host));
			} else {
				System.out.println("No agent is available at " + host + ".");
			}
		}
		provider.stop();
	}
}
