/*
 * Renders one row per account the realm reports, with its details and roles, and links to the
 * profile page. The list of accounts is fetched once, when the page is built.
 */
package brinodex.security.sso.ui.pages;

import java.util.ArrayList;

import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.wicketstuff.shiro.ShiroConstraint;
import org.wicketstuff.shiro.annotation.ShiroSecurityConstraint;

import brinodex.security.sso.commons.Constants;
import brinodex.security.sso.user.SSOAccount;
import brinodex.security.sso.user.UserManager;

/**
 * Lists every account; for sso_admin only.
 */
@ShiroSecurityConstraint(constraint = ShiroConstraint.HasRole, value = Constants.ROLE_SSO_ADMIN)
public class ListUsersPage extends WebPage {

	public ListUsersPage() throws Exception {
		// ListView needs a List, so the realm's collection is copied into an ArrayList. The rows
		// show this snapshot, and accounts added later appear only on a newly built page.
		add(new ListView<SSOAccount>("users", new ArrayList<SSOAccount>(UserManager.get().getRealm().getAllAccounts())) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void populateItem(ListItem<SSOAccount> item) {
				SSOAccount account = item.getModelObject();
				item.add(new Label("username", account.getUsername()));
				item.add(new Label("firstName", account.getFirstName()));
				item.add(new Label("lastName", account.getLastName()));
				item.add(new Label("eMail", account.getEMail()));
				item.add(new Label("organisation", account.getOrganisation()));
				// String.valueOf prints the roles collection in its toString form, e.g.
				// [sso_user], and prints null as the text null.
				item.add(new Label("roles", String.valueOf(account.getRoles())));
			}
		});
		add(new BookmarkablePageLink<Void>("profile", EditProfilePage.class));
	}
}
