package com.ralnoro.deployment.agent.jmx.client.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralnoro.deployment.agent.stub.StandInAgent;

import java.util.Properties;

import javax.management.remote.JMXConnectorServer;

import org.junit.Test;

/**
 * The security settings, fixed by the first connection of a JVM: Surefire runs each test class in a JVM of its own.
 */
public class SecuritySettingsTest {
	@Test
	public void appliesTheSecuritySettings() throws Exception {
		AgentMBeanProviderTest.useFreePort();
		JMXConnectorServer server = AgentMBeanProviderTest.serve(new StandInAgent(true));
		Properties props = new Properties();
		props.setProperty("jmx.remote.profiles", "TLS");
		props.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		try {
			// The plain stand-in does not offer the TLS profile that the client asks for.
			assertFalse(new AgentMBeanProvider().isAgentAvailable(AgentMBeanProviderTest.HOST, props));
			assertEquals("PKCS12", System.getProperty("javax.net.ssl.trustStoreType"));
		} finally {
			server.stop();
		}
	}
}
