import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//  if there is an init param called "CordaServer" with a value of host:port then "PopChartServer" is ignored.
//  if there is no init param called "CordaServer", an init param called "PopChartServer" with a value of host:port is used.
//  if there is no init param called  "CordaServer" or "PopChartServer"  then the default host and port is tried: 127.0.0.1:2001   (this is localhost:2001)


public class ctRedirector extends HttpServlet {

	static final String mt_TEXT = "text/html";
	static final String mt_GIF = "image/gif";
	static final String mt_SVG = "image/svg-xml";
	static final String mt_WBMP = "image/vnd.wap.wbmp";
	static final String mt_PNG = "image/png";
	static final String mt_FLASH = "application/x-shockwave-flash";

	static final int bufferSize = 2048;
	static final String defaultHost = "127.0.0.1";
	static final int defaultPort = 2001;
	static String hostName = defaultHost;
	static int portNumber = defaultPort;
	
	static boolean ImageServerFound = false;
	static boolean hostNameSet = false; //uses default if this is not set to true

	/**
	 * The host, port and found flags are static, so each init resets them for every instance,
	 * including subclasses.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		hostNameSet = false;
	    hostName = defaultHost;
	    portNumber = defaultPort;
	    tryToConnect();
    }


	/**
	 * Checks for initial set of host and port used to begin
	 * redirection request to the Corda Server.  This is used if
	 * the user has specified host/port in a servlet init parameter.
	 * If not, it will use the default which is stored in the 
	 * variables,  defaultHost and defaultPort.
	 */
	private void tryToConnect()
	 {
		String initVal = null;

		if (!hostNameSet) {
			initVal = getInitParameter("CordaServer");

			if (initVal == null) { 
				initVal = getInitParameter("PopChartServer");
			} //endif

			if (initVal != null) {
				System.out.println("Server initParameter is "+initVal);
				int ind = initVal.indexOf(':');
				try {
					if (ind >= 0) {
						// The port is parsed before the host is assigned, so a bad port such as
						// "name:x" leaves both at their defaults and hostNameSet false.
						portNumber = Integer.parseInt(initVal.substring(ind+1, initVal.length()));
						hostName = initVal.substring(0,ind);
						hostNameSet = true;
					}
					else if (initVal.length() > 0) {
						hostName = initVal;
						// A value with no colon means port 80. An empty value keeps the defaults.
						portNumber = 80;
						hostNameSet = true;
					} //endif
				} catch(Exception e) {}
				System.out.println("Server params are host:"+hostName+" port:"+portNumber);
			} //endif
		} //endif

		try {
			int totRead = 0,  bytesRead = 0;
			byte[] buffer  = new byte[bufferSize];

			Socket pcServer = getSocket(hostName, portNumber,1500);
			DataOutputStream out	= new DataOutputStream(new BufferedOutputStream(pcServer.getOutputStream()));
			BufferedInputStream in	= new BufferedInputStream(pcServer.getInputStream());

			String portSuffix = "";
			// The Host header carries the port only when it is not 80.
			if (portNumber != 80)
				portSuffix = ":"+portNumber;
			out.writeBytes("GET / HTTP/1.0\r\n"+
							"Host: "+hostName+portSuffix+"\r\n"+
							"\r\n");
			out.flush();

			if (in != null) {
				totRead = in.read   (buffer, 0, bufferSize);
			}
			if (totRead > 0) {
				try {
					// Reads until at least 500 bytes or end of stream, and only the first 512 are
					// examined.
					while ((totRead < 500) && (bytesRead != -1)) { //just ignore anything beyond the first 500 bytes
						bytesRead = in.read(buffer, totRead, bufferSize - totRead);
						if (bytesRead != -1) 
							totRead += bytesRead;
					} //endwhile
				} catch (IOException ioe) { }
				if (totRead > 512) totRead = 512;
				String firstread = new String(buffer,0,totRead);
				// A match at index 0 does not count, since only indexOf > 0 is accepted.
				if (firstread.indexOf("CordaServer") > 0) 
					ImageServerFound = true;
				else if (firstread.indexOf("PopChartServer") > 0) 
					ImageServerFound = true;
			} //endif

			in.close();
			out.close();
			pcServer.close();
		} catch (Exception e ) {
			System.err.println("This servlet could not connect to the server running on "+hostName+" at port "+portNumber);
		} //end try
	}


	 /**
	 * Returns an error which explains why this servlet does not work
	 */
	public void returnError(HttpServletResponse res) 
		throws ServletException, IOException
	{
		res.setContentType(mt_TEXT);
		BufferedOutputStream out = new BufferedOutputStream(res.getOutputStream());

        //write the first part of output.
        out.write(("<p><hr><b>Error:</b>&nbsp;&nbsp;"+
                   "Server does not appear to be running at <b>"+hostName+"</b> port <b>:"+portNumber+".</b></p>").getBytes());

		if (hostNameSet) {
			out.write(("The address <b>"+hostName+"</b> port <b>:"+portNumber+"</b>  specified in the servlet init argument "+
				"parameter \"<b>CordaServer</b>\" was contacted, but Corda Server did not respond. ").getBytes());
		} else {
			out.write(("The address <b>"+hostName+"</b> port <b>:"+portNumber+"</b>  is the default location that this "+
				"servlet looks for the server. ").getBytes());
			out.write(("This address is the localhost, meaning that the servlet is trying to connect to a Corda Server "+
				"running on the same machine as this servlet. ").getBytes());
			out.write(("If Corda Server is running on a different machine, or is using a port other than <b>"+portNumber+
				"</b> then you need to define the servlet init argument parameter \"<b>CordaServer</b>\" for this servlet. ").getBytes());
		} //endif

		out.write(("You should set the \"<b>CordaServer</b>\" parameter to the address and port# of the machine where Corda Server is running. ").getBytes());
		out.write(("You should set the value in the form <b>ip:port</b> such as 10.0.0.21:2001 or name:2000. ").getBytes());
		out.write(("<p><b>NOTE:</b>&nbsp;&nbsp;After setting this parameter, you will probably need to restart the"+
					" App Server that this servlet is running under.</p>").getBytes());

		out.flush();
		out.close();
	}

	// try to get any cluster info
	private boolean checkForClusterInfo(String queryString, String[] server, int[] port)
	{
		if (queryString == null) return false;
		// Host and port are taken from the query string only when a 12-character block follows
		// "@_CPR" and ends in '.'.
		int st = queryString.indexOf("@_CPR");  //look for cluster info in host: @_CPRCB00710107D1.CB00710207D1_CPR@
		if (st != -1) {
			int loc = queryString.indexOf("@_CPR_", st);
			if (loc  != -1) return false; // looks like our query string had that sequence of letters somwhere??
			loc = queryString.indexOf('.', st);
			// st+17 is 5 characters of "@_CPR" plus 12 hex characters. A second block of exactly
			// 12 characters is optional.
			if (loc == st+17)  {
				server[0] = getIP(queryString.substring(st+5, loc ));
				port[0] = getPort(queryString.substring(st+5, loc ));
				// look for second server
				int st1 = loc + 1;
				loc = queryString.indexOf('.', st1);
				if (loc == st1+12) {
					server[1] = getIP(queryString.substring(st1, loc));
					port[1] = getPort(queryString.substring(st1, loc));
				} //endif
			} else return false;  //looks like our query string had that sequence of letters somwhere??
			return true;
		} //endif
		return false;
	}

	/**
	 * The first 8 hex characters are four octets of two digits each, so "0A000015" gives
	 * 10.0.0.21.
	 */
	private String getIP(String ipstr)
	{
		String octet[] = new String[4];
		for (int i = 0; i < 4; i++) {
			octet[i] = ""+Integer.parseInt(ipstr.substring(i*2, (i+1)*2), 16);
		}
		return octet[0]+"."+octet[1]+"."+octet[2]+"."+octet[3];
	}
	 
	/**
	 * Everything after the 8 address characters is a hex port, so "0A0000150BB8" gives 3000.
	 */
	private int getPort(String portstr)
	{
		return Integer.parseInt(portstr.substring(8), 16);
	}


	 /**
	 * Fetches content information from a Corda Server and outputs it as an HTTP response
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) 
		throws ServletException, IOException
	{
		int    totRead = 0, bytesRead;
		String contentType = mt_TEXT;
		int contentLen = 0;
		String queryString = req.getQueryString();
		String[] server = new String[3];
		int[]  port = new int[3];
		int seq = 0;
		boolean clusterInfoFound = false;
		boolean expires = false;
		boolean retry= true;
		long ticks = System.currentTimeMillis();
		// Cluster info in the query string bypasses the configured server and its probe.
		clusterInfoFound = checkForClusterInfo(queryString, server, port);
		if (!clusterInfoFound) {
			// The probe runs only until one succeeds. The result is cached in a static flag.
			if (!ImageServerFound) tryToConnect();
			if (!ImageServerFound) {
				returnError(res);
				return;
			}
			server[0] = hostName;
			port[0] = portNumber;
		}
		// The first attempt uses server[0]. Each failure moves to the next entry until an empty
		// one is reached.
		while (retry) {
		try {
			byte[] buffer  = new byte[bufferSize];
			int bodyStarts = 0, pos;

			// These are reset on each attempt so a retry does not reuse values from a failed one.
			contentLen = 0;  //use actual length of content to determine length
			contentType = mt_TEXT;
			totRead = 0;
			bytesRead = 0;
			expires = false;

			String agent=req.getHeader("User-Agent");

			Socket pcServer = getSocket(server[seq], port[seq],1500);
			DataOutputStream out	= new DataOutputStream(new BufferedOutputStream(pcServer.getOutputStream()));
			BufferedInputStream in	= new BufferedInputStream(pcServer.getInputStream());


			String portSuffix = "";
			if (port[seq] != 80)
				portSuffix = ":"+port[seq];
			if (queryString != null)
				out.writeBytes("GET "+queryString+" HTTP/1.0\r\n"+
								"Host: "+server[seq]+portSuffix );
			else
				out.writeBytes("GET / HTTP/1.0\r\n"+
								"Host: "+server[seq]+portSuffix );
			if (agent != null) {
				out.writeBytes("\r\n"+
						"User-Agent: "+agent );
			}
			out.writeBytes("\r\n"+
							"Http-Redirection: Servlet" );
			out.writeBytes("\r\n"+"\r\n");

			out.flush();

			if (in != null) {
				totRead = in.read   (buffer, 0, bufferSize);
			}
			if (totRead > 0) {
				try {
					while ((totRead < 500) && (bytesRead != -1)) { //just ignore anything beyond the first 500 bytes
						bytesRead = in.read(buffer, totRead, bufferSize - totRead);
						if (bytesRead != -1) 
							totRead += bytesRead;
					} //endwhile
				} catch (IOException ioe) { }
				int headerLen = totRead;
				if (headerLen > 512) headerLen = 512;  //we just process 512 bytes in search
				String header = new String(buffer,0,headerLen);
				if (header.indexOf("Expires:") > 0) expires = true;
				pos = header.indexOf("-length:");
				// Matches Content-Length. pos+9 skips "-length: ", so "Content-Length: 1234\r\n"
				// gives 1234.
				if (pos > 0) contentLen = Integer.parseInt(header.substring(pos+9, header.indexOf('\n',pos)).trim());
				pos = header.indexOf("-type: ");
				if (pos > 0) contentType = header.substring(pos+7, header.indexOf('\n',pos)).trim();
				// The body starts after the first blank line following the content type, and the 4
				// skips "\r\n\r\n".
				bodyStarts = header.indexOf("\r\n\r\n", pos);
				bodyStarts = bodyStarts + 4;
			} else {
				returnError(res);
			}

			res.setContentType(contentType);
			// This stays 0 when the header had no length, so no body bytes are copied.
			res.setContentLength(contentLen);
			if (expires == true) {
				// A fixed past date, so a response the server marked as expiring is never cached.
				res.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
			}
			BufferedOutputStream outclient = new BufferedOutputStream(res.getOutputStream());

			// Body bytes already read with the header are written first, capped at the declared
			// length.
			totRead -= bodyStarts;
			if (totRead > 0) {
				if (contentLen < totRead) totRead = contentLen;
				outclient.write(buffer, bodyStarts, totRead);
				contentLen -= totRead;
			}
			// The rest of the body is read in chunks of at most bufferSize.
			while (contentLen > 0) {
				if (bufferSize > contentLen) bytesRead = contentLen;
				else bytesRead = bufferSize;
				bytesRead = in.read   (buffer, 0, bytesRead);
				outclient.write(buffer, 0, bytesRead);
				contentLen -= bytesRead;
			}


			in.close();
			out.close();
			pcServer.close();
			outclient.flush();
			outclient.close();
			retry = false;
		} catch (Exception e ) {
				if (!clusterInfoFound) {
					// Clearing the flag makes the next request probe the configured server again.
					ImageServerFound = false;
					returnError(res);
				} //endif
				System.out.println("connection failed at "+server[seq]+" at port "+port[seq]+"after ticks "+(System.currentTimeMillis()
- ticks));
				seq++;
				if (server[seq] == null) {
					if (clusterInfoFound) returnError(res);
					retry = false;
				} //endif
		 } //end try
		} //end while
		
	}

	/**
	 * Waits at most timeout milliseconds for the connect and throws InterruptedIOException if no
	 * socket arrived.
	 */
	private Socket getSocket(String h, int p, int timeout) throws IOException{
		Socket theSocket = null;
		GetSocketThread getSocketThread = new GetSocketThread(h, p);
		getSocketThread.start();
		try {
			getSocketThread.join(timeout);
		} catch (InterruptedException ie) {
		}
		theSocket = getSocketThread.getSocket();
		if (theSocket == null) {
			try {
				getSocketThread.interrupt();
			} catch (Exception e) {} //ignore if this fails
			throw new InterruptedIOException("New Socket timeout");
		} else
			return theSocket;
	}

}
