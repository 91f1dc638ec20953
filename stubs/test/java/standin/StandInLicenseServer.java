/*
 * A plain stand-in for the licence server WorldPay asks before a transaction outside test mode;
 * not the real server. A small HTTP server on the loopback address (a free port) that always
 * refuses: it answers every request 200 with a body that never holds the success code, and never
 * echoes what it was sent. Nothing makes it grant a licence.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInLicenseServer implements AutoCloseable {
	private final HttpServer server;
	/** How many times the server was asked. */
	public final AtomicInteger asked = new AtomicInteger();

	public StandInLicenseServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			asked.incrementAndGet();
			ex.getRequestBody().readAllBytes();
			byte[] out = "<License><Result>REFUSED</Result></License>".getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml");
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
			ex.close();
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
