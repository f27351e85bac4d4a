package com.ralnoro.deployment.agent.jmx.client.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.deployment.agent.stub.StandInAgent;
import com.ralnoro.deployment.common.control.AgentMBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The jobs of the library, through {@code AgentMBeanProvider} as a caller uses it, against the stand-in agent.
 */
public class AgentMBeanProviderTest {
	static final String HOST = "localhost";

	@Rule
	public final StandardOutput out = new StandardOutput();

	private final AgentMBeanProvider provider = new AgentMBeanProvider();
	private final List<JMXConnectorServer> servers = new ArrayList<>();

	/**
	 * Point the library at a free port, on which no agent runs until one is served.
	 */
	static void useFreePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("solstice.agent.jmx.port", String.valueOf(socket.getLocalPort()));
		}
	}

	static JMXConnectorServer serve(StandInAgent agent) throws Exception {
		return agent.serve(System.getProperty("solstice.agent.jmx.port"));
	}

	/**
	 * Polls the condition every 20 ms and fails with timed out after about 10 seconds. It is used
	 * where output or closed connections arrive asynchronously.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	private StandInAgent serveStandIn(boolean provisioningSupported) throws Exception {
		StandInAgent agent = new StandInAgent(provisioningSupported);
		servers.add(serve(agent));
		return agent;
	}

	@Before
	public void setUp() throws IOException {
		useFreePort();
		provider.start();
	}

	@After
	public void tearDown() throws Exception {
		provider.stop();
		for (JMXConnectorServer server : servers) {
			server.stop();
		}
		MBeanServer platform = ManagementFactory.getPlatformMBeanServer();
		// The platform MBeanServer outlives each test, and registering the same ObjectName twice
		// fails, so names left by the local-agent tests are removed here.
		for (String name : new String[] { StandInAgent.AGENT_NAME, StandInAgent.EVENT_BROADCASTER_NAME }) {
			if (platform.isRegistered(new ObjectName(name))) {
				platform.unregisterMBean(new ObjectName(name));
			}
		}
	}

	@Test
	public void checksAvailability() throws Exception {
		// With nothing listening on the port, the probe answers false instead of throwing.
		assertFalse(provider.isAgentAvailable(HOST, null));
		serveStandIn(true);
		assertTrue(provider.isAgentAvailable(HOST, null));
		assertTrue(provider.isAgentAvailable(null, null));
	}

	@Test
	public void connectsOnceAHost() throws Exception {
		try {
			provider.startAgent(HOST, null);
			fail("no agent runs on the port");
		} catch (IOException expected) {
		}
		serveStandIn(false);
		AgentMBean agent = provider.startAgent(HOST, null);
		assertFalse(agent.isProvisioningSupported());
		// A second start for the same host gives back the same proxy instead of a new connection.
		assertSame(agent, provider.startAgent(HOST, null));
	}

	@Test
	public void printsRemoteProgress() throws Exception {
		StandInAgent agent = serveStandIn(true);
		provider.startAgent(HOST, null);
		agent.provision(List.of("alpha", "beta"));

		// Notifications travel over the JMXMP connection, so the test waits for the last message
		// rather than checking at once.
		await(() -> out.text().contains("Installation completed"));
		String text = out.text();
		assertTrue(text, text.startsWith("Installing 2 products"));
		// For beta, the second of two products, the final increment gives overall (100 * 1 + 100)
		// / 2 = 100.
		assertTrue(text, text.contains("\rInstalling beta         100 percent complete, overall 100 percent complete"));
	}

	@Test
	public void printsNothingWithoutProvisioningSupport() throws Exception {
		StandInAgent agent = serveStandIn(false);
		provider.startAgent(HOST, null);
		agent.provision(List.of("alpha"));

		// Nothing is expected, so there is no condition to await; the pause gives any wrongly
		// printed progress time to arrive.
		Thread.sleep(1000);
		assertEquals("", out.text());
	}

	@Test
	public void attachesToTheLocalAgent() throws Exception {
		StandInAgent agent = new StandInAgent(true);
		agent.register(ManagementFactory.getPlatformMBeanServer());
		provider.setLocalAgent(agent);
		assertSame(agent, provider.startAgent(null, null));
		provider.startAgent(null, null); // replaces the listener

		agent.provision(List.of("alpha"));
		// This is checked straight after provision with no waiting, so it expects the local
		// listener to print in the calling thread.
		assertTrue(out.text().contains("Installing alpha        100 percent complete"));
		assertTrue(out.text().contains("Installation completed"));

		assertTrue(provider.stopAgent(null));
		out.clear();
		agent.provision(List.of("beta"));
		// Once stopAgent has answered true, further provisioning must print nothing.
		assertEquals("", out.text());
	}

	@Test
	public void attachesToTheLocalAgentWithoutBroadcaster() throws Exception {
		StandInAgent agent = new StandInAgent(true);
		provider.setLocalAgent(agent);
		assertSame(agent, provider.startAgent(null, null));
	}

	@Test
	public void closesTheProbeWhenNoAgentIsRegistered() throws Exception {
		serveStandIn(true);
		JMXConnectorServer server = servers.get(0);
		// The connection still succeeds but finds no Agent MBean, so the probe must answer false
		// and still close its connection.
		server.getMBeanServer().unregisterMBean(new ObjectName(StandInAgent.AGENT_NAME));
		assertFalse(provider.isAgentAvailable(HOST, null));
		await(() -> server.getConnectionIds().length == 0);
	}

	@Test
	public void probesAStartedManagerAndStillStopsIt() throws Exception {
		serveStandIn(true);
		JMXConnectorServer server = servers.get(0);
		RemoteAgentManager manager = new RemoteAgentManager(HOST);
		manager.start();
		assertTrue(manager.isAgentAvailable());
		manager.stop();
		// Probing a manager that is already started must not keep stop from closing its
		// connection.
		await(() -> server.getConnectionIds().length == 0);
	}

	@Test
	public void stopsOneAgentOrAll() throws Exception {
		serveStandIn(true);
		JMXConnectorServer server = servers.get(0);
		AgentMBean first = provider.startAgent(HOST, null);
		assertTrue(provider.stopAgent(HOST));
		assertFalse(provider.stopAgent(HOST));
		await(() -> server.getConnectionIds().length == 0);

		assertNotSame(first, provider.startAgent(HOST, null));
		provider.startAgent("127.0.0.1", null);
		await(() -> server.getConnectionIds().length == 2);
		provider.stop();
		await(() -> server.getConnectionIds().length == 0);
		assertFalse(provider.stopAgent(HOST));
	}
}
