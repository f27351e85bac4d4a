package com.ralnoro.deployment.agent.jmx.client.internal;

import com.ralnoro.deployment.agent.jmx.client.api.IAgentMBeanProvider;
import com.ralnoro.deployment.common.control.AgentMBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * A service to create a reference to the {@code com.ralnoro.deployment.common.control.AgentMBean}.
 * 
 * <p>
 * Users of this service are responsible for calling {@code start()} and {@code stop()}.
 */
public class AgentMBeanProvider implements IAgentMBeanProvider {
	/**
	 * The logger
	 */
	private static final Log LOG = createLog();

	private static Log createLog() {
		return new Log(AgentMBeanProvider.class);
	}

	private static void logDebug(String msg, Object... args) {
		LOG.debug(msg, args);
	}

	private static void logError(String msg, Object... args) {
		LOG.error(msg, args);
	}

	/**
	 * Returned as-is by startAgent(null, ...); stays null until setLocalAgent is called.
	 */
	private AgentMBean _localAgent;
	private MBeanServer _localMBeanServer;
	/**
	 * Non-null only while a listener is registered on the event broadcaster;
	 * removeNotificationListener uses it to decide whether there is anything to remove.
	 */
	private NotificationListener _localEventListener;
	private ObjectName _localEventBroadcasterMBeanName;

	/**
	 * One started RemoteAgentManager per non-null host, created lazily and guarded by this
	 * instance's lock.
	 */
	private Map<String, RemoteAgentManager> _remoteAgentManagersByHost;

	/**
	 * Default constructor.
	 */
	public AgentMBeanProvider() {
		super();
	}

	private RemoteAgentManager basicGetRemoteAgentManager(String host) {
		synchronized (this) {
			Map<String, RemoteAgentManager> remoteAgentManagers = getRemoteAgentManagersByHost();
			RemoteAgentManager remoteAgentManager = remoteAgentManagers.get(host);
			return remoteAgentManager;
		}
	}

	private RemoteAgentManager createAndStartRemoteAgentManager(String host, Properties securityProps)
			throws IOException {
		RemoteAgentManager remoteAgentManager = createRemoteAgentManager(host, securityProps);
		startRemoteAgentManager(remoteAgentManager);
		return remoteAgentManager;
	}

	/**
	 * Create an agent manager that manages the lifecycle of an agent associated with a remote host. By default there is a one-to-one
	 * mapping of remote host to agent manager.
	 * <p>
	 * Note: a new agent manager is created each time this method is called.
	 * 
	 * @return a new agent manager
	 */
	private RemoteAgentManager createRemoteAgentManager(String host, Properties securityProps) {
		logDebug("Creating RemoteAgentManager for the host \"%s\".", host);
		RemoteAgentManager remoteAgentManager = new RemoteAgentManager(host, securityProps);
		logDebug("Created RemoteAgentManager: \"%s\".", remoteAgentManager);
		return remoteAgentManager;
	}

	/**
	 * The listener is stored before registration so the same instance is later passed to removal.
	 * If the broadcaster MBean is not registered, the field is reset to null, progress output is
	 * disabled and the local start still succeeds. A listener left by an earlier call is removed
	 * first. Removal always uses the local platform MBeanServer, so the connection passed here has
	 * to be that same server.
	 */
	private void createNotificationListener(MBeanServerConnection mbs) throws IOException {
		logDebug("Registering notification listener");

		ObjectName name = createEventBroadcasterMBeanName();
		removeNotificationListener();

		final OperationEventListener listener = new OperationEventListener();
		setLocalEventListener(listener);
		try {
			mbs.addNotificationListener(name, getLocalEventListener(), null, mbs);
			logDebug("Notification listener successfully registered");
		} catch (InstanceNotFoundException infEx) {
			String msg = "Failed to register OperationEventListener. Notifications disabled.";
			logError(msg, infEx);
			setLocalEventListener(null);
		}
	}

	/**
	 * The name is built once and cached under the lock, so registration and removal address the
	 * same ObjectName. A malformed name is rethrown as IOException, the only checked exception the
	 * interface declares.
	 */
	private ObjectName createEventBroadcasterMBeanName() throws IOException {
		String mbeanName = "com.ralnoro.solstice:TYPE=EventBroadcaster";
		logDebug("Creating MBean name \"%s\".", mbeanName);
		try {
			synchronized (this) {
				ObjectName name = getLocalEventBroadcasterMBeanName();
				if (name == null) {
					name = new ObjectName(mbeanName);
					setLocalEventBroadcasterMBeanName(name);
				}
				return name;
			}
		} catch (MalformedObjectNameException ex) {
			String msg = String.format("Failed to create events MBean name \"%s\".", mbeanName);
			logDebug(msg, ex);
			throw new IOException(msg, ex);
		}
	}

	private AgentMBean getLocalAgent() {
		return _localAgent;
	}

	private ObjectName getLocalEventBroadcasterMBeanName() {
		return _localEventBroadcasterMBeanName;
	}

	private NotificationListener getLocalEventListener() {
		return _localEventListener;
	}

	/**
	 * Not synchronized; ManagementFactory returns the same platform MBeanServer on every call, so
	 * a race only repeats the assignment.
	 */
	private MBeanServer getLocalMBeanServer() {
		if (_localMBeanServer == null) {
			_localMBeanServer = ManagementFactory.getPlatformMBeanServer();
		}
		return _localMBeanServer;
	}

	private AgentMBean getRemoteAgent(String host, Properties securityProps) throws IOException {
		RemoteAgentManager remoteAgentManager = getRemoteAgentManager(host, securityProps);
		AgentMBean remoteAgent = remoteAgentManager.getAgent();
		logDebug("The remote agent for the host \"%s\" is \"%s\".", host, remoteAgent);
		return remoteAgent;
	}

	/**
	 * Get a remote agent manager singleton for the specified host.
	 * 
	 * @return a new agent manager or a singleton instance
	 * 
	 * @throws IOException
	 *             if starting a new agent manager fails
	 */
	private RemoteAgentManager getRemoteAgentManager(String host, Properties securityProps) throws IOException {
		logDebug("Getting the remote agent for the host \"%s\".", host);
		RemoteAgentManager remoteAgentManager = null;

		// Lookup, start and insertion happen under one lock, so concurrent callers for the same
		// host share one manager. If start() throws, nothing is put in the map and the next call
		// tries again.
		synchronized (this) {
			remoteAgentManager = basicGetRemoteAgentManager(host);
			if (remoteAgentManager == null) {
				remoteAgentManager = createAndStartRemoteAgentManager(host, securityProps);
				Map<String, RemoteAgentManager> remoteAgentManagers = getRemoteAgentManagersByHost();
				remoteAgentManagers.put(host, remoteAgentManager);
			}
		}

		logDebug("Got the remote agent manager %s.", remoteAgentManager);
		return remoteAgentManager;
	}

	/**
	 * Lazily create and answer the map of remote agent managers by host.
	 * 
	 * @return the map of remote agent managers by host
	 */
	private Map<String, RemoteAgentManager> getRemoteAgentManagersByHost() {
		synchronized (this) {
			if (_remoteAgentManagersByHost == null) {
				Map<String, RemoteAgentManager> remoteAgentManagersByHost = new HashMap<String, RemoteAgentManager>(11);
				setRemoteAgentManagersByHost(remoteAgentManagersByHost);
			}
			return _remoteAgentManagersByHost;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.deployment.agent.jmx.client.api.IAgentMBeanProvider#isAgentAvailable(java.lang.String, java.util.Properties)
	 */
	@Override
	public boolean isAgentAvailable(String host, Properties securityProps) {
		logDebug("Checking to see if an agent is available at the host \"%s\".", host);
		boolean remote = isRemoteHost(host);
		boolean agentIsAvailable = remote ? isRemoteAgentAvailable(host, securityProps) : isLocalAgentAvailable();
		logDebug("Agent is available?: %s", agentIsAvailable);
		return agentIsAvailable;
	}

	/**
	 * Attempts to retrieve an agent from the local host. By default this returns true since we will always start a local agent if it
	 * does not exist.
	 * 
	 * @return true if an agent is available at the local host, otherwise false
	 */
	private boolean isLocalAgentAvailable() {
		logDebug("Checking to see if a local agent is available.");
		return true;
	}

	/**
	 * Attempts to retrieve an agent from the specified remote host.
	 * 
	 * @return true if an agent is available at the remote host, otherwise false
	 */
	private boolean isRemoteAgentAvailable(String host, Properties securityProps) {
		logDebug("Checking to see if a remote agent is available at the host \"%s\".", host);
		// This manager is not started here and never enters the map, so a check leaves nothing for
		// stop() or stopAgent to clean up.
		RemoteAgentManager agentManager = new RemoteAgentManager(host, securityProps);
		return agentManager.isAgentAvailable();
	}

	/**
	 * Only null selects the local agent; any non-null name, even one for this machine, goes
	 * through a RemoteAgentManager.
	 */
	private boolean isRemoteHost(String host) {
		boolean answer = (host != null);
		logDebug("Is the host \"%s\" remote?: %s", host, answer);
		return answer;
	}

	private void removeNotificationListener() {
		ObjectName broadcaster = getLocalEventBroadcasterMBeanName();
		NotificationListener listener = getLocalEventListener();
		// Nothing was registered, or registration failed or was already undone.
		if (broadcaster == null || listener == null) {
			return;
		}

		MBeanServer mbs = getLocalMBeanServer();
		try {
			LOG.debug(String.format("Removing notification listener for events from %s", broadcaster));
			mbs.removeNotificationListener(broadcaster, listener);
		} catch (InstanceNotFoundException infEx) {
			String msg = String.format("Failure removing event notification listener, %s MBean not found.", broadcaster);
			LOG.warn(msg, infEx);
		} catch (ListenerNotFoundException lnfEx) {
			String msg = "Failure removing event notification listener, no listener found.";
			LOG.warn(msg, lnfEx);
		} finally {
			setLocalEventListener(null);
		}

	}

	private RemoteAgentManager removeRemoteAgentManager(String host) {
		logDebug("Removing the RemoteAgentManager for the host \"%s\".", host);
		RemoteAgentManager remoteAgentManager = null;
		boolean removed;

		// The manager is removed before it is stopped, and the stop runs outside the lock. A
		// concurrent startAgent for the same host therefore builds a fresh manager rather than
		// receiving one that is shutting down.
		synchronized (this) {
			Map<String, RemoteAgentManager> remoteAgentManagers = getRemoteAgentManagersByHost();
			remoteAgentManager = remoteAgentManagers.remove(host);
			removed = remoteAgentManager != null;
		}

		logDebug("Removed the RemoteAgentManager for the host \"%s\"? %s", host, removed);
		return remoteAgentManager;
	}

	/**
	 * Set the {@code AgentMBean} proxy for the local host MBeanServer.
	 * 
	 * @param localAgent
	 *            the local host Agent
	 */
	public void setLocalAgent(AgentMBean localAgent) {
		this._localAgent = localAgent;
	}

	private void setLocalEventListener(NotificationListener eventListener) {
		_localEventListener = eventListener;
	}

	private void setLocalEventBroadcasterMBeanName(ObjectName localEventBroadcasterMBeanName) {
		_localEventBroadcasterMBeanName = localEventBroadcasterMBeanName;
	}

	private void setRemoteAgentManagersByHost(Map<String, RemoteAgentManager> remoteAgentManagersByHost) {
		_remoteAgentManagersByHost = remoteAgentManagersByHost;
	}

	/**
	 * Start this instance.
	 */
	public void start() throws IOException {
		logDebug("Starting.");
		logDebug("Started.");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.deployment.agent.jmx.client.api.IAgentMBeanProvider#startAgent(java.lang.String, java.util.Properties)
	 */
	@Override
	public AgentMBean startAgent(String host, Properties securityProps) throws IOException {
		boolean remote = isRemoteHost(host);
		if (remote) {
			return getRemoteAgent(host, securityProps);
		} else {
			// Each local call replaces the listener with a new one and returns the agent supplied
			// through setLocalAgent; no local agent is created here.
			MBeanServer mbs = getLocalMBeanServer();
			createNotificationListener(mbs);
			return getLocalAgent();
		}
	}

	/**
	 * @param remoteAgentManager
	 * @throws IOException
	 */
	private void startRemoteAgentManager(RemoteAgentManager remoteAgentManager) throws IOException {
		logDebug("Starting RemoteAgentManager: \"%s\".", remoteAgentManager);
		remoteAgentManager.start();
		logDebug("Started RemoteAgentManager: \"%s\".", remoteAgentManager);
	}

	/**
	 * Stop this instance.
	 */
	public void stop() throws IOException {
		logDebug("Stopping.");
		stopAndRemoveAllRemoteAgentManagers();
		logDebug("Stopped.");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.deployment.agent.jmx.client.api.IAgentMBeanProvider#stopAgent(java.lang.String)
	 */
	@Override
	public boolean stopAgent(String host) {
		boolean remote = isRemoteHost(host);
		if (remote) {
			return stopRemoteAgentManager(host);
		} else {
			removeNotificationListener();
			return true; // TODO - determine actual success
		}
	}

	/**
	 * Stop and remove all remote agent managers.
	 */
	private void stopAndRemoveAllRemoteAgentManagers() {
		boolean result = true;
		logDebug("Stopping and removing all RemoteAgentManagers.");
		synchronized (this) {
			Map<String, RemoteAgentManager> remoteAgentManagers = getRemoteAgentManagersByHost();
			Collection<RemoteAgentManager> values = remoteAgentManagers.values();
			// Iteration ends at the first manager whose stop reports failure, and the map is then
			// left intact so the remaining managers can still be found.
			for (Iterator<RemoteAgentManager> iterator = values.iterator(); result && iterator.hasNext();) {
				RemoteAgentManager remoteAgentManager = iterator.next();
				result = stopRemoteAgentManager(remoteAgentManager);
			}
			if (result) {
				remoteAgentManagers.clear();
			}
		}
		logDebug("Stopped and removed all RemoteAgentManagers? %s", result);
	}

	/**
	 * A null manager means nothing was mapped to the host, reported as false.
	 */
	private boolean stopRemoteAgentManager(RemoteAgentManager remoteAgentManager) {
		if (remoteAgentManager == null) {
			return false;
		} else {
			logDebug("Stopping %s.", remoteAgentManager);
			remoteAgentManager.stop();
			return true; // TODO - determine actual success
		}
	}

	/**
	 * Stop and remove the remote agent manager mapped to the specified host.
	 * 
	 * @return true if an agent manager was looked up and stopped, otherwise false
	 */
	private boolean stopRemoteAgentManager(String host) {
		RemoteAgentManager remoteAgentManager = removeRemoteAgentManager(host);
		return stopRemoteAgentManager(remoteAgentManager);
	}
}
