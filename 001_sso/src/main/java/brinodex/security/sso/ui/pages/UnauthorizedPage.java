package brinodex.security.sso.ui.pages;

import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;

/**
 * Shown to a logged-in subject that lacks the role or permission for a page.
 */
public class UnauthorizedPage extends WebPage {

	/**
	 * Offers only a way back to the login page.
	 */
	public UnauthorizedPage() {
		add(new BookmarkablePageLink<Void>("login", LoginPage.class));
	}
}
