package brinodex.security.sso.ui.pages;

import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;

/**
 * Whom to contact about the Single Sign-On service.
 */
public class ContactPage extends WebPage {

	/**
	 * A public no-argument constructor is what a bookmarkable link needs.
	 */
	public ContactPage() {
		add(new BookmarkablePageLink<Void>("login", LoginPage.class));
	}
}
