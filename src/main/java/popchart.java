import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

// if there is no init param called  "CordaServer" or "PopChartServer"  then the default host and port is tried: 127.0.0.1:2001   (this is localhost:2001)


public class popchart extends ctRedirector {

    /**
     * Behaves exactly as ctRedirector and shares its static host and port settings.
     */
    public void init(ServletConfig config) throws ServletException {
		super.init(config);
    }

}
