/*
 * The logout runs in the constructor, so every request that builds this page ends the subject's
 * login.
 */
package brinodex.security.sso.ui.pages;

import org.apache.shiro.SecurityUtils;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;

/**
 * Logs the current subject out.
 */
public class LogoutPage extends WebPage {

	public LogoutPage() {
		SecurityUtils.getSubject().logout();
		add(new BookmarkablePageLink<Void>("login", LoginPage.class));
	}
}
