package brinodex.security.sso.ui;

import org.apache.wicket.util.resource.IResourceStream;
import org.apache.wicket.util.resource.locator.ResourceStreamLocator;

/**
 * Finds a resource by its file name alone in the application's resource folders (e.g.
 * "brinodex/security/sso/ui/pages/LoginPage.html" as "LoginPage.html"), else by its full path.
 */
public class PathStripperLocator extends ResourceStreamLocator {

	@Override
	public IResourceStream locate(Class<?> clazz, String path) {
		// Keeps what follows the last '/'. A path without '/' gives lastIndexOf -1, so the whole
		// path is tried.
		IResourceStream stream = locateByResourceFinder(clazz, path.substring(path.lastIndexOf('/') + 1));
		return stream != null ? stream : super.locate(clazz, path);
	}
}
