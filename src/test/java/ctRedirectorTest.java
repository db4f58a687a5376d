/*
 * Tests the ctRedirector servlet and its popchart subclass by deploying each in embedded Jetty on
 * a loopback port and sending real HTTP requests through it to CordaServer stubs started on free
 * ports. A test starts stubs with corda, gets a port with nothing listening from deadPort, deploys
 * a servlet with init parameters, then fetches through get, which keeps the connection in reply so
 * headers can be checked afterwards. Matching echo proves the target and headers reached the stub.
 * After each test, stop shuts every stub and Jetty down.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

// The servlets in embedded Jetty against the Corda Server stand-in of stubs/, each on a free loopback port.
// The default address 127.0.0.1:2001 must have no server on it.
public class ctRedirectorTest {

	/**
	 * Only a prefix of the servlet's error page, so tests match it with contains.
	 */
	static final String ERROR = "Server does not appear to be running";

	Server jetty;
	List<HttpServer> cordaServers = new ArrayList<>();
	HttpURLConnection reply;

	@After
	public void stop() throws Exception {
		for (HttpServer server : cordaServers) server.stop(0);
		// Null when a test never deployed a servlet.
		if (jetty != null) jetty.stop();
	}

	int corda(int port) throws IOException {
		HttpServer server = CordaServer.start(port);
		cordaServers.add(server);
		return server.getAddress().getPort();
	}

	/**
	 * Port 0 lets the system choose a free port; stopping at once leaves it unbound, and a later
	 * corda(port) can bind it again.
	 */
	int deadPort() throws IOException {
		HttpServer server = CordaServer.start(0);
		server.stop(0);
		return server.getAddress().getPort();
	}

	// deploys the servlet as web.xml would, with init parameters given as name, value pairs; returns its URL up to the query
	String deploy(Class<? extends ctRedirector> servlet, String... params) throws Exception {
		// Stops the previous deployment so only one Jetty runs and the field holds the one @After
		// must stop.
		if (jetty != null) jetty.stop();
		jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = context.addServlet(servlet, "/"+servlet.getName());
		// Params must come in pairs; an odd count makes params[i+1] go out of bounds.
		for (int i = 0; i < params.length; i += 2) holder.setInitParameter(params[i], params[i+1]);
		jetty.setHandler(context);
		jetty.start();
		// The trailing "?" makes what tests append, such as "/c", the query string the servlet
		// forwards as the target.
		return jetty.getURI()+servlet.getName()+"?";
	}

	String get(String url) throws IOException {
		reply = (HttpURLConnection) new URL(url).openConnection();
		reply.setRequestProperty("User-Agent", "ctRedirectorTest");
		// getInputStream throws on an error status, so error-page checks pass only if that page is
		// sent with a success status.
		return new String(reply.getInputStream().readAllBytes(), "UTF-8");
	}

	// ctRedirector keeping what its doGet throws, which the container only logs once the error page is sent
	public static class Checked extends ctRedirector {
		static IOException thrown;
		public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
			// Rethrowing keeps the container's handling unchanged while the test can still see the
			// exception.
			try { super.doGet(req, res); } catch (IOException e) { thrown = e; throw e; }
		}
	}

	static String echo(String target, int port) {
		return "GET "+target+"\nHost: 127.0.0.1:"+port+"\nUser-Agent: ctRedirectorTest\nHttp-Redirection: Servlet\n";
	}

	@Test
	public void forwardsTheQueryAndRelaysTheReply() throws Exception {
		int port = corda(0);
		String url = deploy(ctRedirector.class, "CordaServer", "127.0.0.1:"+port);
		assertEquals(echo("/chart?data=1,2", port), get(url+"/chart?data=1,2"));
		assertEquals("text/plain", reply.getContentType());
		assertEquals(echo("/chart?data=1,2", port).length(), reply.getContentLength());
		// The stub sends the current time, so this fixed past date shows the servlet sets its own
		// Expires.
		assertEquals("Thu, 01 Dec 1994 16:00:00 GMT", reply.getHeaderField("Expires"));
		// "1,".repeat(1500) makes a 3000-character data value, checking that long queries pass
		// intact.
		String large = "/chart?data="+"1,".repeat(1500);
		assertEquals(echo(large, port), get(url+large));
	}

	@Test
	public void locatesTheServerFromInitParameters() throws Exception {
		int port = corda(0);
		// CordaServer wins over PopChartServer, whose port is dead.
		assertEquals(echo("/c", port), get(deploy(ctRedirector.class, "CordaServer", "127.0.0.1:"+port, "PopChartServer", "127.0.0.1:"+deadPort())+"/c"));
		assertEquals(echo("/c", port), get(deploy(ctRedirector.class, "PopChartServer", "127.0.0.1:"+port)+"/c"));
		// An address without a port falls back to port 80.
		assertTrue(get(deploy(ctRedirector.class, "CordaServer", "127.0.0.1")+"/c").contains(ERROR+" at <b>127.0.0.1</b> port <b>:80.</b>"));
	}

	@Test
	public void showsTheErrorPageUntilTheServerAnswers() throws Exception {
		Checked.thrown = null;
		String page = get(deploy(Checked.class)+"/c");
		assertTrue(page.contains(ERROR+" at <b>127.0.0.1</b> port <b>:2001.</b>") && page.contains("is the default location"));
		assertEquals("text/html", reply.getContentType());
		int port = deadPort();
		String url = deploy(Checked.class, "CordaServer", "127.0.0.1:"+port);
		assertTrue(get(url+"/c").contains("specified in the servlet init argument"));
		// Binding the same port again shows the servlet retries on each request instead of
		// remembering the failure.
		corda(port);
		assertEquals(echo("/c", port), get(url+"/c"));
		cordaServers.remove(0).stop(0);
		assertTrue(get(url+"/c").contains("specified in the servlet init argument"));
		// Still null, so each failure became an error page rather than an exception.
		assertEquals(null, Checked.thrown);
	}

	static String clusterAddress(int port) {
		// Port as four uppercase hex digits, e.g. 8080 gives "7F0000011F90".
		return String.format("7F000001%04X", port);
	}

	@Test
	public void followsClusterInfoToTheServerThatAnswers() throws Exception {
		int down = deadPort(), up = corda(0);
		String url = deploy(ctRedirector.class);
		// Lists the dead address first; the reply must come from the second.
		String target = "/c?id=@_CPR"+clusterAddress(down)+"."+clusterAddress(up)+".";
		assertEquals(echo(target, up), get(url+target));
		assertTrue(get(url+"/c?id=@_CPR"+clusterAddress(down)+"."+clusterAddress(deadPort())+".").contains(ERROR));
	}

	@Test
	public void popchartForwardsLikeCtRedirector() throws Exception {
		int port = corda(0);
		assertEquals(echo("/c", port), get(deploy(popchart.class, "CordaServer", "127.0.0.1:"+port)+"/c"));
	}
}
