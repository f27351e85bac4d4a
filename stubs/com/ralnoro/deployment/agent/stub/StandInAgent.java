/*
 * A stand-in for the deployment agent. The real agent is a server that commands other machines and is not rebuilt
 * here; this plain replacement only lets the library's jobs run for real over JMXMP.
 *
 * It registers an AgentMBean and an event broadcaster under the names that the library uses, and on request
 * broadcasts the notifications of a provisioning of the named products. It serves plain JMXMP only: the JMXMP jar's
 * server-side TLS handler calls SSLSession.getPeerCertificateChain, which Java 15 and later no longer support, so its
 * TLS profile cannot run here.
 */
package com.ralnoro.deployment.agent.stub;

import com.ralnoro.deployment.common.control.AgentMBean;
import com.ralnoro.solstice.platform.core.dao.PlatformMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * The stand-in agent.
 * <p>
 * As a program it serves a fresh MBeanServer at {@code service:jmx:jmxmp://localhost:PORT}, PORT from the system
 * property {@code solstice.agent.jmx.port} (default 5660), and provisions the products named on each line of its
 * standard input; the end of the input stops it. The system property
 * {@code solstice.agent.provisioning.supported} (default true) sets what {@code isProvisioningSupported()} answers.
 */
public class StandInAgent implements AgentMBean {
	public static final String AGENT_NAME = "com.ralnoro.solstice:TYPE=Agent";
	public static final String EVENT_BROADCASTER_NAME = "com.ralnoro.solstice:TYPE=EventBroadcaster";

	/**
	 * The event broadcaster MBean; it has no attributes or operations of its own.
	 */
	public interface EventBroadcasterMBean {
	}

	public static class EventBroadcaster extends NotificationBroadcasterSupport implements EventBroadcasterMBean {
	}

	private final boolean _provisioningSupported;
	private final EventBroadcaster _broadcaster = new EventBroadcaster();
	private long _sequenceNumber;

	public StandInAgent(boolean provisioningSupported) {
		_provisioningSupported = provisioningSupported;
	}

	@Override
	public boolean isProvisioningSupported() {
		return _provisioningSupported;
	}

	/**
	 * Register this agent and its event broadcaster, for example on the platform MBeanServer for a local agent.
	 */
	public void register(MBeanServer server) throws JMException {
		server.registerMBean(new StandardMBean(this, AgentMBean.class), new ObjectName(AGENT_NAME));
		server.registerMBean(_broadcaster, new ObjectName(EVENT_BROADCASTER_NAME));
	}

	/**
	 * Serve this agent, registered on a fresh MBeanServer, through a started JMXMP connector server.
	 */
	public JMXConnectorServer serve(String port) throws IOException, JMException {
		MBeanServer server = MBeanServerFactory.newMBeanServer();
		register(server);
		Map<String, Object> environment = new HashMap<>();
		environment.put(JMXConnectorServerFactory.PROTOCOL_PROVIDER_PACKAGES, "com.sun.jmx.remote.protocol");
		JMXServiceURL url = new JMXServiceURL("service:jmx:jmxmp://localhost:" + port);
		JMXConnectorServer connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, environment, server);
		connectorServer.start();
		return connectorServer;
	}

	/**
	 * Broadcast the provisioning of the products, each in two steps; no products, no notifications.
	 */
	public synchronized void provision(List<String> products) {
		int count = products.size();
		if (count == 0) {
			return;
		}
		broadcast("solstice.provision.beginning", null, 0, 0, count);
		for (int i = 0; i < count; i++) {
			String product = products.get(i);
			broadcast("solstice.provision.progress.beginning", product, 0, 100L * i / count, count);
			for (long percentDone = 50; percentDone <= 100; percentDone += 50) {
				long overallPercentDone = (100L * i + percentDone) / count;
				broadcast("solstice.provision.progress.increment", product, percentDone, overallPercentDone, count);
			}
			broadcast("solstice.provision.progress.complete", product, 100, 100L * (i + 1) / count, count);
		}
		broadcast("solstice.provision.complete", null, 100, 100, count);
	}

	private void broadcast(String topic, String product, long percentDone, long overallPercentDone, int count) {
		Notification notification = new Notification(topic, EVENT_BROADCASTER_NAME, ++_sequenceNumber, topic);
		notification.setUserData(new PlatformMessage(product, percentDone, overallPercentDone, count));
		_broadcaster.sendNotification(notification);
	}

	public static void main(String[] args) throws Exception {
		String port = System.getProperty("solstice.agent.jmx.port", "5660");
		boolean supported = Boolean.parseBoolean(System.getProperty("solstice.agent.provisioning.supported", "true"));
		StandInAgent agent = new StandInAgent(supported);
		JMXConnectorServer connectorServer = agent.serve(port);
		System.out.printf("Stand-in agent ready at %s; type product names to provision them.%n",
				connectorServer.getAddress());
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		for (String line = input.readLine(); line != null; line = input.readLine()) {
			String trimmed = line.trim();
			agent.provision(trimmed.isEmpty() ? Collections.emptyList() : Arrays.asList(trimmed.split("\\s+")));
		}
		connectorServer.stop();
	}
}
