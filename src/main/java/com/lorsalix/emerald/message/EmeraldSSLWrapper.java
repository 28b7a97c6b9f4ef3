package com.lorsalix.emerald.message;

import com.lorsalix.util.Logger;
import com.lorsalix.util.LoggerThread;
import com.lorsalix.util.net.SocksProxyEnabler;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Vector;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * This class supports the following parameters:
 * <br><b>proxy</b> the name of a SOCKS proxy; see {@link
 * com.lorsalix.util.net.SocksProxyEnabler SocksProxyEnabler}.
 * <br><b>client_auth</b> whether to require a trusted client certificate (default false)
 * <br><b>algorithm</b> the algorithm used to generate the keys in the key/cert database.  See {@link javax.net.ssl.KeyManagerFactory KeyManagerFactory}
 * <br><b>tm_algorithm</b> the algorithm used to generate a trust manager; defaults to the value of algorithm.  See {@link javax.net.ssl.TrustManagerFactory TrustManagerFactory}
 * <br><b>type</b> the type of database (see {@link java.security.KeyStore KeyStore}).
 * <br><b>file</b> the filename of the key/certificate database
 * <br><b>password</b> the password used to access the key/certificate database
 * <p>Example: <code>algorithm:SunX509 file:example.jks password:supersecret</code>
 * <p>If <b>file</b> and/or <b>password</b> are not specified, then any values specified by the
 * system properties are used.  The property names are:
 * <ul><li>keyStore or trustStore</li>
 * <li>keyStorePassword or trustStorePassword</li></ul>
 * <p>The <b>handshake_timeout</b> parameter may be used to control how long (in milliseconds) an
 * end-entity will wait for an SSL handshake to complete before shutting down the socket; default 300000.
 * Note: the resources allocated by incomplete handshakes are freed only by this timeout.
 * A value of 0 or less will prevent the functionality that enforces the handshake timeout.
 * <p>An <b>observer</b> may be specified as a single
 * {@link javax.net.ssl.HandshakeCompletedListener HandshakeCompletedListener} or as a Collection of them.
 */
public class EmeraldSSLWrapper extends Logger implements HandshakeCompletedListener
{
	/**
	 * The CVS version string.
	 */
	public static final String version_string = "$Id: EmeraldSSLWrapper.java,v 2.5 2007/02/08 22:10:44 devuser Exp $";

	/**
	 * Default timeout (in milliseconds) for completing SSL Handshakes: 300000ms = 5min
	 */
	public static final int DefaultHandshakeTimeout = 300000;

	/**
	 * Fully qualified name of this class
	 */
	public static final String ClassName = EmeraldSSLWrapper.class.getName();

	/**
	 * key value used for binding the SSLSession to the peer Emerald identity
	 */
	public static final String SSLSessionKey = ClassName + ".SSLSession";

	/**
	 * key value used for binding the SSLSession ID to the peer Emerald identity
	 */
	public static final String SSLSessionIDKey = ClassName + ".SSLSessionID";

	/**
	 * key value used for binding the SSL peer certificate to the peer Emerald identity
	 */
	public static final String PeerCertificateKey = ClassName + ".PeerCertificate";

	/**
	 * system property used for storing keystore filename
	 */
	public static final String KeyStoreProp = "javax.net.ssl.keyStore";

	/**
	 * system property used for storing keystore password
	 */
	public static final String KeyStorePwProp = "javax.net.ssl.keyStorePassword";

	/**
	 * system property used for storing truststore filename
	 */
	public static final String TrustStoreProp = "javax.net.ssl.trustStore";

	/**
	 * system property used for storing truststore password
	 */
	public static final String TrustStorePwProp = "javax.net.ssl.trustStorePassword";

	/**
	 * keyword used for algorithm parameter
	 */
	public static final String KeyStoreAlgorithm = "algorithm";

	/**
	 * keyword used for trust manager algorithm parameter
	 */
	public static final String TrustManagerAlgorithm = "tm_algorithm";

	/**
	 * keyword used for truststore type parameter
	 */
	public static final String KeyStoreType = "type";

	/**
	 * keyword used for truststore file name parameter
	 */
	public static final String KeyStoreFile = "file";

	/**
	 * keyword used for truststore password parameter
	 */
	public static final String KeyStorePassword = "password";

	/**
	 * Constructor.
	 */
	public EmeraldSSLWrapper()
	{
	}

	/**
	 * <p>Constructor.
	 * @param params the parameter list; params <i>must</i> be non-null
	 * @throws EmeraldException if initialization fails
	 */
	public EmeraldSSLWrapper(EmeraldParsing params) throws EmeraldException
	{
		this();

		try
		{
			client_auth = params.pullBoolean("client_auth");

			context = getContext(params);

			handshake_timeout = params.pullInt("handshake_timeout", DefaultHandshakeTimeout);

			proxy = SocksProxyEnabler.GetProxy(params.remove("proxy"));

			// An observer may be one listener or a Collection of them; anything else is logged and
			// ignored.
			Object listener = params.pull("observer");

			if(null != listener)
			{
				if(listener instanceof HandshakeCompletedListener)
				{
					add_observer((HandshakeCompletedListener)listener);
				}
				else if(listener instanceof java.util.Collection)
				{
					add_observers((java.util.Collection)listener);
				}
				else
				{
					logError("Invalid listener: " + listener);
				}
			}

			handle_remaining_params(params);
		}
		catch(Throwable t)
		{
			// Any failure is rethrown as EmeraldExceptionThrown, including an unknown algorithm or
			// store type or an unreadable key file.
			throw new EmeraldExceptionThrown("Initialization failed", t);
		}
	}

	/**
	 * Creates an SSL server socket, applying the client authentication setting.
	 * @throws Exception if an error occurs
	 */
	public synchronized ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws Exception
	{
		// Same lazy choice as createSocket: the context's factory, or the JSSE default when
		// getContext returned null.
		if(ssf == null)
		{
			if(context != null)
			{
				ssf = context.getServerSocketFactory();
			}

			if(ssf == null)
			{
				ssf = SSLServerSocketFactory.getDefault();
			}
		}

		ServerSocket ss = ssf.createServerSocket(port, backlog, ifAddress);

		if(ss instanceof SSLServerSocket)
		{
			SSLServerSocket ssl_ss = (SSLServerSocket)ss;

			ssl_ss.setNeedClientAuth(client_auth);
		}

		logInformative("New socket server: ", new PrintWrapper(ss));

		return ss;
	}

	/**
	 * Wraps an accepted SSL socket in a channel and tracks its handshake; non-SSL sockets are closed.
	 */
	public synchronized EmeraldTwoWayChannel wrapSocket(Socket sock)
	{
		// Non-SSL sockets are closed here and null is returned; callers must handle null.
		if(!(sock instanceof SSLSocket))
		{
			logError("Attempt to wrap non-SSL socket: " + sock);

			try
			{
				sock.close();
			}
			catch(Throwable t)
			{
				logError(t);
			}

			return null;
		}

		SSLSocket ssl_sock = (SSLSocket)sock;

		// Registered before the listener is attached, so the entry exists when the handshake
		// completes.
		EmeraldSocketChannel retVal = new EmeraldSocketChannel(sock);

		add_connection(ssl_sock, retVal);

		ssl_sock.setNeedClientAuth(client_auth);

		ssl_sock.addHandshakeCompletedListener(this);

		logInformative("Accepted connection: ", new PrintWrapper(sock));

		return retVal;
	}

	/**
	 * Sets the transport used as message source for outgoing connections.
	 */
	public void addTransportRef(EmeraldTransport new_ref)
	{
		transport = new_ref;
	}

	/**
	 * Creates an SSL client socket (through the proxy, if any) and starts the handshake.
	 */
	public synchronized Socket createSocket(String host, int port) throws IOException, java.net.UnknownHostException
	{
		// Without a configured proxy a default SocksProxyEnabler is used, so enable and disable
		// always have a target.
		if(proxy == null)
		{
			proxy = new SocksProxyEnabler();
		}

		proxy.enable();

		SSLSocket sock = null;

		try
		{
			// The factory is built once and reused. With no context (see getContext) the JSSE
			// default factory is used.
			if(sf == null)
			{
				if(context != null)
				{
					sf = context.getSocketFactory();
				}

				if(sf == null)
				{
					sf = SSLSocketFactory.getDefault();
				}
			}

			sock = (SSLSocket)sf.createSocket(host, port);

			sock.setNeedClientAuth(client_auth);

			logInformative("Created connection: ", new PrintWrapper(sock));

			// The entry and listener are in place before startHandshake, so the completion
			// callback can find this socket. If startHandshake throws, the entry stays until the
			// monitor expires it.
			add_connection(sock, null);

			sock.addHandshakeCompletedListener(this);

			sock.startHandshake();
		}
		finally
		{
			// The proxy is turned off even when connecting or the handshake fails. The method is
			// synchronized, so these enable/disable pairs do not overlap for this instance.
			proxy.disable();
		}

		return sock;
	}

	/**
	 * invoked by the constructor with the parameters left after initialization; by default
	 * logs them as unrecognized.
	 * @param params the parsed parameter list
	 */
	protected void handle_remaining_params(EmeraldParsing params)
	{
		params.log_unrecognized(this);
	}

	/**
	 * Builds the SSLContext from the key/certificate database parameters; returns null if none are given.
	 */
	protected synchronized SSLContext getContext(EmeraldParsing params) throws Exception
	{
		String ks_alg = params.pullString(KeyStoreAlgorithm, KeyManagerFactory.getDefaultAlgorithm());
		String ts_alg = params.pullString(TrustManagerAlgorithm, ks_alg);
		String kstype = params.pullString(KeyStoreType, KeyStore.getDefaultType());
		String file = params.pullString(KeyStoreFile, null);
		String pw   = params.pullString(KeyStorePassword, null);

		// A context is built only when both file and password are given. The same store serves as
		// key store and trust store, and its password is also used as the key password.
		if(file != null && pw != null)
		{
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(ks_alg);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(ts_alg);
			SSLContext ctx_new = SSLContext.getInstance("TLS");
			KeyStore store = KeyStore.getInstance(kstype);
			SecureRandom random = null;

			FileInputStream in = new FileInputStream(file);
			try
			{
				// A wrong password or unreadable file throws here; the finally block still closes
				// the stream.
				store.load(in, pw.toCharArray());
			}
			finally
			{
				in.close();
			}

			kmf.init(store, pw.toCharArray());

			tmf.init(store);

			// A null SecureRandom lets the SSL provider choose its default source.
			ctx_new.init(kmf.getKeyManagers(), tmf.getTrustManagers(), random);

			logInformative("key/cert db loaded from " + file + " type: " + kstype + " ks_alg: " + ks_alg + " ts_alg: " + ts_alg);

			log_prefix = (kstype + ":" + file + " ");

			return ctx_new;
		}

		// otherwise, use system properties keyStore/keyPassword instead of passed in parameters

		file = System.getProperty(KeyStoreProp);
		// Without file and password parameters, the system properties are read only to choose the
		// log prefix. Null is returned and the default factories are used. The trust store
		// properties are tried when either key store property is missing.
		pw   = System.getProperty(KeyStorePwProp);

		if((file == null) || (pw == null))
		{
			file = System.getProperty(TrustStoreProp);
			pw   = System.getProperty(TrustStorePwProp);
		}

		if(file != null && pw != null)
		{
			log_prefix = ("sysprops:" + file + " ");
		}
		else
		{
			logError("No key/certificate database and password specified.");
		}

		return null;
	}

	public void handshakeCompleted(HandshakeCompletedEvent event)
	{
		logInformative("handshake completed: ", new PrintWrapper(event));

		SSLSocket sock = event.getSocket();

		SSLConnection conn = connection_good(sock);

		if(conn != null)
		{
			EmeraldMessageSource source = conn.get_source();

			SSLSession session = sock.getSession();

			if(source != null && session != null)
			{
				source.set_app_data(SSLSessionKey, session);

				Object value = null;

				try
				{
					value =  session.getPeerCertificates();
				}
				catch(javax.net.ssl.SSLPeerUnverifiedException e)
				{
					logError(e);
					value = null;
				}

				if(value != null)
				{
					source.set_app_data(PeerCertificateKey, value);
				}

				value = session.getId();

				if(value != null)
				{
					source.set_app_data(SSLSessionIDKey, value);
				}
			}
		}
		else
		{
			logWarning("no entry for socket: ", new PrintWrapper(event));
		}

		// Observers hear of every completed handshake, including sockets with no entry. One
		// listener's exception is logged and does not stop the rest. The lock is held during the
		// calls, so add_observer waits until they return.
		synchronized(observers)
		{
			int len = observers.size();

			for(int i = 0; i < len;  i++)
			{
				HandshakeCompletedListener listener = (HandshakeCompletedListener)observers.get(i);

					try
					{
						listener.handshakeCompleted(event);
					}
					catch(Throwable t)
					{
						logError(t);
					}
			}
		}
	}

	/**
	 * Null and already-registered listeners are ignored.
	 */
	public void add_observer(HandshakeCompletedListener listener)
	{
		if(null != listener)
		{
			synchronized(observers)
			{
				if(!observers.contains(listener))
					observers.add(listener);
			}
		}
	}

	/**
	 * Null elements are skipped, and add_observer drops duplicates.
	 */
	public void add_observers(java.util.Collection c)
	{
		java.util.Iterator i = c.iterator();

		while(i.hasNext())
		{
			Object listener = i.next();

			if(null == listener)
				continue;

			if(listener instanceof HandshakeCompletedListener)
			{
				add_observer((HandshakeCompletedListener)listener);
			}
			else
			{
				logError("Invalid listener: " + listener);
			}
		}
	}

	protected void add_connection(SSLSocket s, EmeraldSocketChannel channel)
	{
		synchronized(connections)
		{
			// With a non-positive timeout the entry is still recorded but no monitor runs, so it
			// leaves the list only when its handshake completes.
			connections.add(new SSLConnection(channel, s));

			// a non-positive timeout disables handshake monitoring

			if(handshake_timeout <= 0)
				return;

			// is the monitor running?

			if(null == monitor)
			{
				monitor = new HandshakeMonitor(this, ++monitor_thread_count);
			}
		}
	}

	/**
	 * Looks up the entry by socket identity and removes it. Only the first completed handshake on
	 * a socket binds session data; a later one on the same socket finds no entry and is logged as
	 * a warning.
	 */
	protected SSLConnection connection_good(SSLSocket s)
	{
		synchronized(connections)
		{
			java.util.Iterator i = connections.iterator();

			while(i.hasNext())
			{
				SSLConnection con = (SSLConnection)i.next();

				if(con.socket == s)
				{
					i.remove();
					return con;
				}
			}
		}

		return null;
	}

	protected int num_connections()
	{
		synchronized(connections)
		{
			return connections.size();
		}
	}

	/**
	 * Returns false only when the list was empty at the start of the pass. A pass that removes the
	 * last entries still returns true, so the monitor sleeps once more and exits on the next empty
	 * pass.
	 */
	protected boolean check_connections()
	{
		long now = EmeraldTimeServerDefault.Instance.currentTimeMillis();
		boolean retVal = false;

		synchronized(connections)
		{
			java.util.Iterator i = connections.iterator();

			while(i.hasNext())
			{
				retVal = true;

				SSLConnection con = (SSLConnection)i.next();

				if(con.expired(now))
				{
					i.remove();
				}
			}

			if(!retVal)
			{
				// This is cleared under the connections lock, the same lock add_connection holds
				// when it tests monitor. A connection added after this point therefore starts a
				// new monitor thread, and none is left unwatched.
				monitor = null;
			}
		}

		return retVal;
	}

	public class SSLConnection
	{
		protected EmeraldSocketChannel channel;
		protected SSLSocket socket;
		protected long timeout;

		public SSLConnection(EmeraldSocketChannel channel, SSLSocket socket)
		{
			this.channel = channel;
			this.socket = socket;
			this.timeout = System.currentTimeMillis() + handshake_timeout;
		}

		/**
		 * Accepted sockets report their channel's source. Client sockets have no channel and use
		 * the transport set by addTransportRef; until that is called it is null, and no session
		 * data is bound.
		 */
		public EmeraldMessageSource get_source()
		{
			if(null != channel)
				return channel.get_source();
			else
				return transport;
		}

		public boolean expired(long now)
		{
			if(now > timeout)
			{
				if(null != socket)
				{
					logInformative("Handshake timed out: ", new PrintWrapper(socket));

					try
					{
						socket.close();
					}
					catch(Throwable t)
					{
						logWarning(t);
					}

					// Nulling the socket makes a second call return true without closing it again.
					socket = null;
				}

				return true;
			}
			else
				return false;
		}
	}

	public static class HandshakeMonitor extends LoggerThread
	{
		public HandshakeMonitor(EmeraldSSLWrapper wrapper, int count)
		{
			this.wrapper = wrapper;
			setName("SSLHandshakeMonitor-" + count);
			// Daemon, so the monitor does not keep the JVM running; the count only makes thread
			// names distinct.
			setDaemon(true);
			start();
		}

		public String thread_status()
		{
			String retVal = super.thread_status();

			int num = wrapper.num_connections();

			// Prepends the pending count to the base status.
			if(num > 0)
				retVal = ",pending=" + num + retVal;

			return retVal;
		}

		public void run()
		{
			Thread.yield();

			while(wrapper.check_connections())
			{
				try
				{
					// Passes run once per handshake_timeout, so an unfinished handshake is closed
					// between one and two timeouts after its entry was made. With the default of
					// 300000 that is 5 to 10 minutes.
					Thread.sleep(wrapper.handshake_timeout);
				}
				catch(Throwable t)
				{
				}
			}
		}

		private final EmeraldSSLWrapper wrapper;
	}

	protected SocksProxyEnabler proxy = null;
	protected SocketFactory sf = null;
	protected ServerSocketFactory ssf = null;
	protected SSLContext context = null;
	protected boolean client_auth = false;
	protected EmeraldTransport transport;
	protected int handshake_timeout = DefaultHandshakeTimeout;
	protected Vector connections = new Vector();
	protected int monitor_thread_count = 0;
	protected HandshakeMonitor monitor = null;
	protected Vector observers = new java.util.Vector();

	/** system-specific string used for separating lines on output */
	public static final String NL = System.getProperty("line.separator");

	public static final java.text.DateFormat DF = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");

	public static String toString(SSLServerSocket ssl_ss)
	{
		String retVal = ssl_ss.getClass().getName() + "(addr=" +
			toString(ssl_ss.getInetAddress()) + ",port=" +
			ssl_ss.getLocalPort() + ")";

		String[] ecs = ssl_ss.getEnabledCipherSuites();
		String[] scs = ssl_ss.getSupportedCipherSuites();
		String[] ep = ssl_ss.getEnabledProtocols();
		String[] sp = ssl_ss.getSupportedProtocols();

		retVal += NL + "  Enabled   Cipher Suites: " + toString(ecs);
		retVal += NL + "  Supported Cipher Suites: " + toString(scs);
		retVal += NL + "  Enabled   Protocols:     " + toString(ep);
		retVal += NL + "  Supported Protocols:     " + toString(sp);
		retVal += NL + "  Enable Session Creation: " + ssl_ss.getEnableSessionCreation();
		retVal += NL + "  Need Client Auth:        " + ssl_ss.getNeedClientAuth();
		retVal += NL + "  Want Client Auth:        " + ssl_ss.getWantClientAuth();
		retVal += NL + "  Use  Client Mode:        " + ssl_ss.getUseClientMode();

		return retVal;
	}

	public static String toString(SSLSocket ssl_sock)
	{
		String retVal = ssl_sock.getClass().getName() + "(addr=" +
			toString(ssl_sock.getInetAddress()) + ",port=" +
			ssl_sock.getPort() +
			",localaddr=" + toString(ssl_sock.getLocalAddress()) +
			",localport=" + ssl_sock.getLocalPort() +
			")";

		String[] ecs = ssl_sock.getEnabledCipherSuites();
		String[] scs = ssl_sock.getSupportedCipherSuites();
		String[] ep = ssl_sock.getEnabledProtocols();
		String[] sp = ssl_sock.getSupportedProtocols();

		retVal += NL + "  Enabled   Cipher Suites: " + toString(ecs);
		retVal += NL + "  Supported Cipher Suites: " + toString(scs);
		retVal += NL + "  Enabled Protocols:       " + toString(ep);
		retVal += NL + "  Supported Protocols:     " + toString(sp);
		retVal += NL + "  Enable Session Creation: " + ssl_sock.getEnableSessionCreation();
		retVal += NL + "  Need Client Auth:        " + ssl_sock.getNeedClientAuth();
		retVal += NL + "  Want Client Auth:        " + ssl_sock.getWantClientAuth();
		retVal += NL + "  Use  Client Mode:        " + ssl_sock.getUseClientMode();

		return retVal;
	}

	public static String toString(SSLSession sess)
	{
		String retVal = sess.toString();

		java.security.cert.Certificate[] lc = sess.getLocalCertificates();
		java.security.cert.Certificate[] pc = null;
		String[] vn = sess.getValueNames();

		try
		{
			// Fails when the peer is unverified; peer certificates are then left out.
			pc = sess.getPeerCertificates();
		}
		catch(Throwable t)
		{
			pc = null;
		}

		retVal += NL + "  Cipher Suite:         " + sess.getCipherSuite();
		retVal += NL + "  Protocol:             " + sess.getProtocol();

		if(lc != null)
		{
			for(int i = 0; i < lc.length; ++i)
			{
				retVal += NL + "  Local Certificate[" + i + "]: " + toString(lc[i], "  ");
			}
		}

		if(pc != null)
		{
			for(int i = 0; i < pc.length; ++i)
			{
				retVal += NL + "  Peer Certificate[" + i + "]:  " + toString(pc[i], "  ");
			}
		}

		if(vn != null)
		{
			for(int i = 0; i < vn.length; ++i)
			{
				retVal += NL + "  Bound value:          " + vn[i] + "=" + sess.getValue(vn[i]);
			}
		}

		return retVal;
	}

	public static String toString(HandshakeCompletedEvent hce)
	{
		return "HandshakeCompletedEvent:" + NL +
			toString(hce.getSocket()) + NL +
			toString(hce.getSession());
	}

	public static String toString(java.security.cert.Certificate cert_in)
	{
		return toString(cert_in, "");
	}

	public static String toString(java.security.cert.Certificate cert_in, String prefix)
	{
		String retVal = cert_in.getType();

		if(cert_in instanceof java.security.cert.X509Certificate)
		{
			java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate)cert_in;

			retVal += NL + prefix + "  Subject:             " + cert.getSubjectDN();
			retVal += NL + prefix + "  Serial Number:       " + hexString(cert.getSerialNumber());
			retVal += NL + prefix + "  Valid From:          " + toString(cert.getNotBefore());
			retVal += NL + prefix + "  Valid To:            " + toString(cert.getNotAfter());
			retVal += NL + prefix + "  Issuer:              " + cert.getIssuerDN();
			retVal += NL + prefix + "  Signature Algorithm: " + cert.getSigAlgName() + ", OID=" + cert.getSigAlgOID();
			retVal += NL + prefix + "  Version:             " + cert.getVersion();
			retVal += NL + prefix + "  Signature:           " + toString(cert.getSignature(), 4, 8, prefix + "                        ");
			retVal += NL + prefix + "  Public Key:          " + toString(cert.getPublicKey(), prefix + "  ");
		}
		else
		{
			// Non-X.509 certificates use their own toString, which replaces the type prefix.
			retVal = cert_in.toString();
		}

		return retVal;
	}

	public static String toString(java.security.PublicKey pk_in)
	{
		return toString(pk_in, "");
	}

	public static String toString(java.security.PublicKey pk_in, String prefix)
	{
		String retVal = pk_in.getClass().getName() + ": " + pk_in.getAlgorithm();

		if(pk_in instanceof java.security.interfaces.RSAPublicKey)
		{
			java.security.interfaces.RSAPublicKey pk = (java.security.interfaces.RSAPublicKey)pk_in;

			retVal += NL + prefix + "  Public Exponent: " + hexString(pk.getPublicExponent());
			retVal += NL + prefix + "  Modulus:         " + hexString(pk.getModulus(), prefix + "                    ");
		}
		else
		{
			// Non-RSA keys use their own toString, which replaces the class and algorithm prefix.
			retVal = pk_in.toString();
		}

		return retVal;
	}

	public static String toString(java.util.Date date)
	{
		return DF.format(date);
	}

	public static String toString(java.net.InetAddress addr)
	{
		// The wildcard address prints as "*".
		if(addr.isAnyLocalAddress())
		{
			return "*";
		}

		return addr.getHostAddress();
	}

	public static String hexString(java.math.BigInteger data)
	{
		return hexString(data, "");
	}

	/**
	 * Trims leading zero bytes, but only within the first length % 4 bytes, so the rest splits
	 * into whole 4-byte groups. Example: a 1024-bit modulus gives 129 bytes from toByteArray, led
	 * by a zero sign byte; 129 % 4 = 1, so that byte is dropped and 128 bytes print as 32 groups.
	 */
	public static String hexString(java.math.BigInteger data, String prefix)
	{
		byte[] ba = data.toByteArray();

		int nm4 = ba.length % 4;
		int trim = 0;

		for(int i = 0; i < nm4; ++i)
		{
			// The trim == i test stops counting at the first nonzero byte, so only a contiguous
			// run of leading zeros is removed.
			if(trim == i && ba[i] == 0)
			{
				++trim;
			}
		}

		if(trim > 0)
		{
			byte[] ba_new = new byte[ba.length - trim];

			for(int i = 0; i < ba_new.length; ++i)
			{
				ba_new[i] = ba[i+trim];
			}

			ba = ba_new;
		}

		return toString(ba, 4, 8, prefix);
	}

	/**
	 * g equals data.length, which is never less than the number of groups, so the output stays on
	 * one line.
	 */
	public static String toString(byte[] data)
	{
		return toString(data, 4, data.length, "");
	}

	/**
	 * Prints n bytes per group and g groups per line, and each later line starts with prefix. With
	 * n=4 and g=8, 40 bytes print 8 groups, a line break, then 2 groups. Null or empty data gives
	 * "[]".
	 */
	public static String toString(byte[] data, int n, int g, String prefix)
	{
		String retVal = "[";

		if(data != null && data.length > 0)
		{
			int left;
			int gc = 0;

			for(int i = 0; i < data.length; i += n)
			{
				left = data.length - i;

				if(left > n)
				{
					left = n;
				}

				// gc resets to 1, not 0, because the group about to be written opens the new line;
				// no space follows the break.
				if(gc++ >= g)
				{
					retVal += NL + prefix;
					gc = 1;
				}
				else if(i != 0)
				{
					retVal += " ";
				}

				for(int ii = 0; ii < left; ++ii)
				{
					retVal += hexString(data[i + ii]);
				}
			}
		}

		retVal += "]";

		return retVal;
	}

	public static String hexString(byte byteValue)
	{
		int data = byteValue;

		// Maps the signed byte to 0..255. For example, -1 becomes 255 and prints "ff", and 10
		// prints "0a" after padding.
		if(data < 0) data += 256;

		String retVal = Integer.toString(data, 16);

		while(retVal.length() < 2)
		{
			retVal = "0" + retVal;
		}

		return retVal;
	}

	public static String toString(String[] list)
	{
		String retVal = "[";

		if(list != null && list.length > 0)
		{
			retVal += quotedString(list[0]);

			for(int i = 1; i < list.length; ++i)
			{
				retVal += " " + quotedString(list[i]);
			}
		}

		retVal += "]";

		return retVal;
	}

	/**
	 * Picks a double quote, else a single quote, else a backtick, so the delimiter usually does
	 * not occur in s. s must be non-null.
	 */
	public static String quotedString(String s)
	{
		char quote;

		if(s.indexOf('\"') < 0)
			quote = '\"';
		else if(s.indexOf('\'') < 0)
			quote = '\'';
		else
			quote = '`';

		return quote + s + quote;
	}

	public static class PrintWrapper
	{
		public Object obj;

		public PrintWrapper(Object obj)
		{
			this.obj = obj;
		}

		/**
		 * Formatting is done here, not in the constructor, so the dump shows the object's state at
		 * the time it is printed.
		 */
		public String toString()
		{
			String retVal = null;

			if(obj instanceof SSLServerSocket)
			{
				retVal = EmeraldSSLWrapper.toString((SSLServerSocket)obj);
			}
			else if(obj instanceof SSLSocket)
			{
				retVal = EmeraldSSLWrapper.toString((SSLSocket)obj);
			}
			else if(obj instanceof SSLSession)
			{
				retVal = EmeraldSSLWrapper.toString((SSLSession)obj);
			}
			else if(obj instanceof java.security.cert.Certificate)
			{
				retVal = EmeraldSSLWrapper.toString((java.security.cert.Certificate)obj);
			}
			else if(obj instanceof java.security.PublicKey)
			{
				retVal = EmeraldSSLWrapper.toString((java.security.PublicKey)obj);
			}
			else if(obj instanceof HandshakeCompletedEvent)
			{
				retVal = EmeraldSSLWrapper.toString((HandshakeCompletedEvent)obj);
			}
			else
			{
				retVal = obj.toString();
			}

			return retVal;
		}
	}

}
