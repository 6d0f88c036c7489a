package brinodex.security.sso.ui.pages;

import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;

/**
 * The client software of the Single Sign-On service.
 */
public class ClientSoftwareOverviewPage extends WebPage {

	/**
	 * A public no-argument constructor is what a bookmarkable link needs.
	 */
	public ClientSoftwareOverviewPage() {
		add(new BookmarkablePageLink<Void>("login", LoginPage.class));
	}
}
