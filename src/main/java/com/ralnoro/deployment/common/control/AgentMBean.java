package com.ralnoro.deployment.common.control;

/**
 * The management interface of the Solstice Agent, registered under {@code com.ralnoro.solstice:TYPE=Agent}.
 */
public interface AgentMBean {
	/**
	 * Does the agent provision products, and so broadcast their progress?
	 * 
	 * @return true if provisioning is supported, otherwise false
	 */
	boolean isProvisioningSupported();
}
