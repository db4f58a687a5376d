// Stand-in for Corda Server, the chart image server that ctRedirector forwards to; it renders no charts.
// GET / answers a page naming CordaServer (what the servlet's init probe looks for); any other request
// answers text/plain that tells the request target and the Host, User-Agent and Http-Redirection headers
// it got, with an Expires header. Run: java stubs/CordaServer.java [port]   (2001 by default)

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Date;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CordaServer {

	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 2001).getAddress().getPort();
		System.out.println("CordaServer stand-in listening on 127.0.0.1:"+port);
	}

	static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", CordaServer::answer);
		server.start();
		return server;
	}

	static void answer(HttpExchange ex) throws IOException {
		String target = ex.getRequestURI().toString();
		String body;
		if (target.equals("/")) {
			ex.getResponseHeaders().set("Content-type", "text/html");
			body = "<html><body>CordaServer stand-in</body></html>";
		} else {
			ex.getResponseHeaders().set("Content-type", "text/plain");
			ex.getResponseHeaders().set("Expires", new Date().toString());
			body = "GET "+target+"\nHost: "+ex.getRequestHeaders().getFirst("Host")+
				"\nUser-Agent: "+ex.getRequestHeaders().getFirst("User-Agent")+
				"\nHttp-Redirection: "+ex.getRequestHeaders().getFirst("Http-Redirection")+"\n";
		}
		byte[] bytes = body.getBytes("UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
