package com.ralnoro.deployment.agent.jmx.client.api;

import com.ralnoro.deployment.common.control.AgentMBean;

import java.io.IOException;
import java.util.Properties;

/**
 * A service to create a reference to the {@code com.ralnoro.deployment.common.control.AgentMBean} for use by clients of the Solstice Agent.
 * 
 * <p>
 * Users of this service are responsible for calling {@code start()} and {@code stop()}.
 * 
 * <p>
 * Calling clients should call {@code isAgentAvailable(String, Properties)} and {@code startAgent(String, Properties)} and
 * {@code stopAgent(String)} accordingly.
 * 
 * @see com.ralnoro.deployment.common.control.AgentMBean
 */
public interface IAgentMBeanProvider {
	/**
	 * The service name
	 */
	static final String SERVICE_NAME = IAgentMBeanProvider.class.getName();

	/**
	 * Is an Agent mapped to the specified host available?
	 * 
	 * @param host
	 *            the host or null for the local host
	 * @param securityProps
	 *            the security properties
	 * 
	 * @return true if an Agent is available, otherwise false
	 */
	boolean isAgentAvailable(String host, Properties securityProps);

	/**
	 * Start an Agent mapped to the specified host.
	 * 
	 * @param host
	 *            the host or null for the local host
	 * @param securityProps
	 *            the security properties
	 * 
	 * @return the AgentMBean mapped to the specified host
	 * 
	 * @throws IOException
	 *             if starting the Agent fails
	 */
	AgentMBean startAgent(String host, Properties securityProps) throws IOException;

	/**
	 * Stop any Agent mapped to the specified host.
	 * 
	 * @param host
	 *            the host or null for the local host
	 * 
	 * @return true if an Agent mapped to the specified host was stopped, otherwise false
	 */
	boolean stopAgent(String host);
}
