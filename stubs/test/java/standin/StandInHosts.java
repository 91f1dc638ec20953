/*
 * Routes the fixed https host names WorldPay names to the stand-in servers on this machine; not a
 * real network. A URL handler installed once in the JVM opens each https URL whose host has a
 * route as plain HTTP to 127.0.0.1 on that host's port (the path and query kept), and refuses any
 * other https host. start() runs the stand-in transaction host (for the certification and the
 * production host names, one port each) and the licence server, and routes their names; close()
 * stops them and drops the routes.
 */
package standin;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class StandInHosts implements AutoCloseable {
	public static final String CERT_HOST = "certtransaction.elementexpress.com",
			PROD_HOST = "transaction.elementexpress.com", LICENSE_HOST = "licensing.example";
	/** Routes live in system properties, so the handler sees them from any class loader. */
	private static final String ROUTE = "standin.route.";

	public final StandInTransactionHost cert, prod;
	public final StandInLicenseServer license;

	private StandInHosts() throws IOException {
		cert = new StandInTransactionHost();
		prod = new StandInTransactionHost();
		license = new StandInLicenseServer();
	}

	public static StandInHosts start() throws IOException {
		install();
		StandInHosts h = new StandInHosts();
		System.setProperty(ROUTE + CERT_HOST, String.valueOf(h.cert.port()));
		System.setProperty(ROUTE + PROD_HOST, String.valueOf(h.prod.port()));
		System.setProperty(ROUTE + LICENSE_HOST, String.valueOf(h.license.port()));
		return h;
	}

	@Override
	public void close() {
		for (String host : new String[] {CERT_HOST, PROD_HOST, LICENSE_HOST})
			System.clearProperty(ROUTE + host);
		cert.close();
		prod.close();
		license.close();
	}

	private static synchronized void install() {
		if (System.getProperty(ROUTE + "installed") != null)
			return;
		URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler() : null);
		System.setProperty(ROUTE + "installed", "true");
	}

	static final class Handler extends URLStreamHandler {
		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			String port = System.getProperty(ROUTE + u.getHost());
			if (port == null)
				throw new IOException("no stand-in for https://" + u.getHost() + " on this machine");
			return new URL("http", "127.0.0.1", Integer.parseInt(port), u.getFile()).openConnection();
		}

		@Override
		protected int getDefaultPort() {
			return 443;
		}
	}
}
