package brinodex.security.sso.ui.pages;

import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;

/**
 * Shown when a page of an expired session is asked for.
 */
public class SessionExpiredPage extends WebPage {

	/**
	 * Offers only a way back to the login page.
	 */
	public SessionExpiredPage() {
		add(new BookmarkablePageLink<Void>("login", LoginPage.class));
	}
}
