package com.ralnoro.deployment.common.utilities;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Properties;

/**
 * The security settings of a connection to an agent.
 * <p>
 * Entries named {@code javax.net.ssl.*} (key store, trust store and their passwords) configure the JVM's default SSL
 * socket factory; entries named {@code jmx.remote.*} (for example {@code jmx.remote.profiles=TLS}) go into the JMXMP
 * client environment.
 */
public class SecurityConfig {
	private static final String TLS_PREFIX = "javax.net.ssl.";
	private static final String JMX_REMOTE_PREFIX = "jmx.remote.";

	private final Properties _config;

	/**
	 * Constructor.
	 * 
	 * @param config
	 *            the security properties, or null for no security
	 * @param initRNG
	 *            true to seed a {@code SecureRandom} now, false to leave it to the first TLS handshake
	 */
	public SecurityConfig(Properties config, boolean initRNG) {
		_config = config == null ? new Properties() : config;
		if (initRNG) {
			new SecureRandom().nextBytes(new byte[20]);
		}
	}

	/**
	 * Put each {@code jmx.remote.*} entry of the config into the JMXMP client environment.
	 * 
	 * @param environment
	 *            the client environment
	 */
	public void addSecurityToClientEnvironment(Map<String, Object> environment) {
		for (String name : _config.stringPropertyNames()) {
			if (name.startsWith(JMX_REMOTE_PREFIX)) {
				environment.put(name, _config.getProperty(name));
			}
		}
	}

	/**
	 * Make each {@code javax.net.ssl.*} entry of the config the system property of the same name.
	 */
	public void setTlsProperties() {
		for (String name : _config.stringPropertyNames()) {
			if (name.startsWith(TLS_PREFIX)) {
				System.setProperty(name, _config.getProperty(name));
			}
		}
	}
}
