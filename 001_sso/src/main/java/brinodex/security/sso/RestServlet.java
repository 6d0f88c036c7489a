package brinodex.security.sso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.restlet.Restlet;
import org.restlet.ext.servlet.ServletAdapter;

/**
 * Servlet that hands every request to a Restlet ServletAdapter; the adapter and the list of
 * registered Restlets are static, so they are shared by all instances.
 */
public class RestServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(RestServlet.class);
	private static ServletAdapter adapter;
	private static List<Restlet> apps = new ArrayList<Restlet>();

	@Override
	public void init()
	{
		ServletContext ctx = getServletContext();
		
		logger.info("Initialising REST servlet.");
		
		adapter = new ServletAdapter(ctx);
		// Only the first registered Restlet is attached; if nothing was registered before init,
		// get(0) throws IndexOutOfBoundsException.
		adapter.setNext(apps.get(0));
	}
	
	/**
	 * Creates the adapter without attaching any Restlet, so a later setNext call is needed before
	 * requests can be served.
	 */
	public void init(ServletContext ctx)
	{
		logger.info("Initialising REST servlet on context path " + ctx.getContextPath());
		adapter = new ServletAdapter(ctx);
	}
	
	@Override
	protected void service(HttpServletRequest req,
			HttpServletResponse res) throws ServletException, IOException
	{
		// Relies on init having run; before that the adapter is null.
		adapter.service(req, res);
	}
	
	/** 
	 * Registers a RestApplication with the servlet. This method is meant to be used within the SSOServerMain.deploy() method.
	 * <p>
	 * Note that all RestApplications must be registered before the SSO Server is started. Otherwise, they will have no effect.
	 * 
	 * @param r
	 */
	public static void register(Restlet r)
	{
		apps.add(r);
	}

	
	
}
