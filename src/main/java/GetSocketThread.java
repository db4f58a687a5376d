/**
 * Opens a TCP socket to the given host and port on its own low-priority daemon thread; getSocket
 * returns it once run completes, or null if connecting failed.
 */
class GetSocketThread extends Thread {
	String host;
	int port;
	java.net.Socket theSocket = null;
	
	GetSocketThread(String h, int p) {
		try {
			setDaemon(true);
		} catch (SecurityException e) {
		}
		setPriority(Thread.MIN_PRIORITY + 2);
		host = h;
		port = p;
	}
	
	public void run() {
		try {
			theSocket = new java.net.Socket(host,port);
		} 
		catch(java.io.IOException ioe) {
		} 
		catch (Exception e) {
		}
	}
	
	
	java.net.Socket getSocket() {
		return theSocket;
	}
}
