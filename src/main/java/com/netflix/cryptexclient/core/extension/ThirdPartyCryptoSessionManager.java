/*
 * Hands out one Ingrian NAE session and one Luna KeyStore per thread, creating each on first
 * request and reusing it afterwards, and keeps per-thread key stub caches for each provider. Both
 * session getters keep the object in a static ThreadLocal. Creating a new session empties that
 * provider's secret and private stub caches for the calling thread, so stubs from an earlier
 * session are dropped. Session counters and a thread-name-to-user map are shared across threads
 * and exposed as monitors. clearConnection drops the calling thread's session for one provider and
 * decrements its counter.
 */
package com.netflix.cryptexclient.core.extension;

import com.ingrian.security.nae.NAESession;
import com.netflix.cryptexclient.exceptions.ThirdPartyCryptoException;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.monitoring.DataSourceType;
import com.netflix.monitoring.Monitor;
import com.netflix.monitoring.MonitorRegistry;
import com.netflix.srwrapper.SRWrapper;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.SecretKey;

/**
 * For managing:
 * (1) Ingrian NAE session
 * (2) Luna keystore
 * and for storage of stub keys
 * 
 */
public class ThirdPartyCryptoSessionManager {

	private static final ILog logger = LogManager.getLogger(ThirdPartyCryptoSessionManager.class);
	/**
	 * Read once at class load, so a log level changed later does not turn the debug messages below
	 * on or off.
	 */
	private static final boolean debug = logger.isLevelEnabled(LogManager.Level.DEBUG);

	/**
	 * Counts across all threads: incremented for each created Ingrian session, decremented when a
	 * held session is found closed or is cleared through clearConnection.
	 */
	private final AtomicInteger totalIngrianSessions = new AtomicInteger(0);
	/**
	 * Maps a thread name to the user of the last Ingrian session that thread created. Threads with
	 * the same name share one entry, and this class only adds or overwrites entries.
	 */
	private final ConcurrentMap<String, String> ingrianUsersByThread = new ConcurrentHashMap<>();

	private final AtomicInteger totalLunaSessions = new AtomicInteger(0);

	/**
	 * The constructor fills this with one cache per provider, so a lookup by any enum constant
	 * finds a cache.
	 */
	private final Map<ThirdPartyProviderEnum, ThirdPartyCryptoStubCache<SecretKey>> secretKeyCache;
	private final Map<ThirdPartyProviderEnum, ThirdPartyCryptoStubCache<PrivateKey>> privateKeyCache;

	private ThirdPartyCryptoSessionManager() {
		MonitorRegistry.getInstance().registerObject(this);
		secretKeyCache = new EnumMap<>(ThirdPartyProviderEnum.class);
		privateKeyCache = new EnumMap<>(ThirdPartyProviderEnum.class);
		for (ThirdPartyProviderEnum tppe : ThirdPartyProviderEnum.values()) {
			secretKeyCache.put(tppe, new ThirdPartyCryptoStubCache<>(tppe));
			privateKeyCache.put(tppe, new ThirdPartyCryptoStubCache<>(tppe));
		}
	}

	/**
	 * Static fields initialise in textual order, so this runs before the ThreadLocal fields below
	 * are assigned, and the constructor must not touch them.
	 */
	private static final ThirdPartyCryptoSessionManager INSTANCE = new ThirdPartyCryptoSessionManager();

	public static ThirdPartyCryptoSessionManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Static, so each thread holds at most one Ingrian session, shared by every caller on that
	 * thread; null means none is held.
	 */
	private static ThreadLocal<NAESession> ingrianSessions = new ThreadLocal<NAESession>() {
		@Override
		protected NAESession initialValue() {
			return null;
		}
	};
	private static ThreadLocal<KeyStore> lunaSessions = new ThreadLocal<KeyStore>() {
		@Override
		protected KeyStore initialValue() {
			return null;
		}
	};

	/**
	 * Opens a session through the helper chosen by ppe, then counts it, records the user for this
	 * thread and empties this thread's Ingrian stub caches. If opening throws, none of that
	 * bookkeeping happens. A null ppe fails with a NullPointerException while the error message is
	 * built.
	 */
	private NAESession newIngrianSession(String user, String password, PasswordProtectorEnum ppe) throws Exception {
		NAESession newSession = null;
		if (ppe == PasswordProtectorEnum.PGO_SRWRAPPER_PROTECTION) {
			newSession = SRWrapper.getNAESession(user, password);
		} else if (ppe == PasswordProtectorEnum.NULL_PROTECTION) {
			newSession = NAESession.getSession(user, password.toCharArray());
		} else {
			throw new IllegalArgumentException("Unknown password protector type: " + ppe.toString());
		}
		totalIngrianSessions.incrementAndGet();
		ingrianUsersByThread.put(Thread.currentThread().getName(), user);
		secretKeyCache.get(ThirdPartyProviderEnum.SAFENET_INGRIAN_DATASECURE).clear();
		privateKeyCache.get(ThirdPartyProviderEnum.SAFENET_INGRIAN_DATASECURE).clear();
		return newSession;
	}

	/**
	 * Unlike the Ingrian path, no user is recorded per thread; after a successful load only the
	 * count and this thread's Luna stub caches change.
	 */
	private KeyStore newLunaSession(String user, String password) throws Exception {
		// create an input stream, as the API does not take strings
		ByteArrayInputStream is1 = new ByteArrayInputStream(user.getBytes());
		KeyStore myStore = KeyStore.getInstance("Luna");
		myStore.load(is1, password.toCharArray());
		totalLunaSessions.incrementAndGet();
		secretKeyCache.get(ThirdPartyProviderEnum.SAFENET_LUNA).clear();
		privateKeyCache.get(ThirdPartyProviderEnum.SAFENET_LUNA).clear();
		return myStore;
	}

	/**
	 * Returns the thread's held session when it belongs to user and is open; otherwise it retires
	 * the old session and creates a replacement. Example: a thread holding an open session for
	 * alice calls with bob. The session is closed, the count drops by one, the ThreadLocal is
	 * cleared, and a new session for bob is created, counted and stored.
	 */
	public NAESession getIngrianProprietarySession(String user, String password, PasswordProtectorEnum ppe) throws ThirdPartyCryptoException {
		if (user == null) {
			throw new NullPointerException("User name must not be null");
		}
		if (user.trim().length() == 0) {
			throw new IllegalArgumentException("User name must not be blank");
		}
		NAESession session = ingrianSessions.get();
		// a session held for another user is closed so that a new one gets created
		if (session != null && !user.equals(session.getUser())) {
			if (debug) {
				logger.debugf("Session has different user %s. isSessionClosed: %s. New user: %s",
						new Object[] { session.getUser(), session.isClosed(), user });
			}
			boolean isClosed = session.isClosed();
			if (!isClosed) {
				session.closeSession();
			}
		}
		// A closed session is taken off the total and off the thread before a replacement is created.
		if (session != null && session.isClosed()) {
			totalIngrianSessions.decrementAndGet();
			ingrianSessions.remove();
		}
		if (session == null || session.isClosed()) {
			if (debug) {
				logger.debug(String.format("No Ingrian session available for user %s in thread %s. Creating a new one. ", user, Thread.currentThread().getName()));
			}
			try {
				// If creation throws, the ThreadLocal holds nothing at this point, so the next
				// call on this thread tries again.
				session = newIngrianSession(user, password, ppe);
				// The thread local is set only after creation succeeds. On failure it holds no
				// session.
				ingrianSessions.set(session);
			} catch (Exception e) {
				throw new ThirdPartyCryptoException(String.format("Failed to get an Ingrian session for user %s: %s", user, e.getMessage()), e);
			}
		}
		return session;
	}

	/**
	 * A held keystore is returned without comparing its user to the one passed; user and password
	 * matter only when this thread holds none. A failed load leaves the ThreadLocal empty and is
	 * wrapped in ThirdPartyCryptoException.
	 */
	public KeyStore getLunaProprietarySession(String user, String password) throws ThirdPartyCryptoException {
		if (user == null) {
			throw new NullPointerException("User name must not be null");
		}
		if (user.trim().length() == 0) {
			throw new IllegalArgumentException("User name must not be blank");
		}
		KeyStore ks = lunaSessions.get();
		if (ks == null) {
			if (debug) {
				logger.debug(
						String.format("No Luna session available for user %s in thread %s. Creating a new one. ", user, Thread.currentThread().getName()));
			}
			try {
				ks = newLunaSession(user, password);
				lunaSessions.set(ks);
			} catch (Exception e) {
				throw new ThirdPartyCryptoException(String.format("Failed to get Luna Keystore for user %s: %s", user, e.getMessage()), e);
			}
		}
		return ks;
	}

	@SuppressWarnings("unchecked")
	public void storeSecretKeyStub(IThirdPartyCryptoSession externalSession, String name, SecretKey key) {
		// Stubs are keyed first by the session's provider, then by name, and only the calling
		// thread sees them; storing a name again replaces the earlier key.
		secretKeyCache.get(externalSession.getProvider()).put(name, key);
	}

	@SuppressWarnings("unchecked")
	public SecretKey retrieveSecretKeyStub(IThirdPartyCryptoSession externalSession, String name) {
		// Returns null when this thread has nothing under name for that provider, including after
		// a new session cleared the cache.
		return secretKeyCache.get(externalSession.getProvider()).get(name);
	}

	@SuppressWarnings("unchecked")
	public void storePrivateKeyStub(IThirdPartyCryptoSession externalSession, String name, PrivateKey key) {
		privateKeyCache.get(externalSession.getProvider()).put(name, key);
	}

	@SuppressWarnings("unchecked")
	public PrivateKey retrievePrivateKeyStub(IThirdPartyCryptoSession externalSession, String name) {
		return privateKeyCache.get(externalSession.getProvider()).get(name);
	}

	@SuppressWarnings("unchecked")
	public void clearSecretKeyStubCache(IThirdPartyCryptoSession externalSession) {
		secretKeyCache.get(externalSession.getProvider()).clear();
	}

	@SuppressWarnings("unchecked")
	public void clearPrivateKeyStubCache(IThirdPartyCryptoSession externalSession) {
		privateKeyCache.get(externalSession.getProvider()).clear();
	}

	// Monitors
	@Monitor(dataSourceName = "totalIngrianSessionCount", type = DataSourceType.DERIVE)
	public long getTotalIngrianSessions() {
		return totalIngrianSessions.get();
	}

	@Monitor(dataSourceName = "ingrianUsersByThreads", type = DataSourceType.INFORMATIONAL)
	public Map<String, String> getIngrianUsersByThread() {
		// A read-only view over the live map, so monitor reads see later updates.
		return Collections.unmodifiableMap(ingrianUsersByThread);
	}

	@Monitor(dataSourceName = "totalLunaSessionCount", type = DataSourceType.DERIVE)
	public long getTotalLunaSessions() {
		return totalLunaSessions.get();
	}

	/**
	 * For Ingrian, the session is closed and always removed from the thread, but the count drops
	 * only if the session reports closed. For Luna, the keystore reference is dropped and counted
	 * down without any close call. Stub caches are not emptied here; they are cleared when the
	 * next session is created.
	 */
	public void clearConnection(IThirdPartyCryptoSession externalSession) {
		if (externalSession.getProvider() == ThirdPartyProviderEnum.SAFENET_INGRIAN_DATASECURE) {
			logger.warn("Manually closing Ingrian Session.");
			NAESession session = ingrianSessions.get();
			if (session != null) {
				session.closeSession();
				if (session.isClosed()) {
					totalIngrianSessions.decrementAndGet();
				} else {
					logger.warn("Session still reports that is is not closed!");
				}
				ingrianSessions.remove();
			} else {
				logger.warn("Ingrian Session already null.  This must be a mistake.");
			}
		} else if (externalSession.getProvider() == ThirdPartyProviderEnum.SAFENET_LUNA) {
			logger.warn("Manually removing Luna session");
			KeyStore ks = lunaSessions.get();
			if (ks != null) {
				totalLunaSessions.decrementAndGet();
				lunaSessions.remove();
				logger.warn("Luna session removed");
			}
		} else {
			logger.warnf("Got connection close request from unsuppored session type: %s",
					new Object[] { externalSession.getProvider().name() });
		}
	}

}
