/*
 * The constructor reads the logged-in principal's account through UserManager and fills four text
 * fields and a blank password field from it. The form's submit handler reads the account again,
 * copies the field values onto it and stores it with updateUser. Each outcome of the save appears
 * in the page's feedback panel, and the page stays in place either way.
 */
package brinodex.security.sso.ui.pages;

import org.apache.shiro.SecurityUtils;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.Model;
import org.wicketstuff.shiro.ShiroConstraint;
import org.wicketstuff.shiro.annotation.ShiroSecurityConstraint;

import brinodex.security.sso.user.SSOAccount;
import brinodex.security.sso.user.UserManager;

/**
 * Shows and saves the logged-in subject's own account; an empty password field keeps the password.
 */
@ShiroSecurityConstraint(constraint = ShiroConstraint.IsAuthenticated)
public class EditProfilePage extends WebPage {

	public EditProfilePage() throws Exception {
		// The cast expects the principal to be the username String, which getUser then uses as its
		// lookup key.
		final String username = (String) SecurityUtils.getSubject().getPrincipal();
		SSOAccount account = UserManager.get().getUser(username);
		final TextField<String> firstName = new TextField<String>("firstName", Model.of(account.getFirstName()));
		final TextField<String> lastName = new TextField<String>("lastName", Model.of(account.getLastName()));
		final TextField<String> eMail = new TextField<String>("eMail", Model.of(account.getEMail()));
		final TextField<String> organisation = new TextField<String>("organisation", Model.of(account.getOrganisation()));
		// Wicket's PasswordTextField is required by default. Turning that off lets the form submit
		// with the field empty, which leaves its model object null.
		final PasswordTextField password = new PasswordTextField("password", new Model<String>());
		password.setRequired(false);
		Form<Void> form = new Form<Void>("profileForm") {
			private static final long serialVersionUID = 1L;

			@Override
			protected void onSubmit() {
				try {
					SSOAccount account = UserManager.get().getUser(username);
					account.setFirstName(firstName.getModelObject());
					account.setLastName(lastName.getModelObject());
					account.setEMail(eMail.getModelObject());
					account.setOrganisation(organisation.getModelObject());
					// Null means the field was left empty, so the stored password is not touched.
					// Any typed text replaces the credentials.
					if (password.getModelObject() != null) {
						account.setCredentials(password.getModelObject());
					}
					UserManager.get().updateUser(account);
					info("Profile saved.");
				} catch (Exception e) {
					// Any failure, whether from reading the account or from updateUser, is shown
					// here with its message instead of ending the request.
					error("The profile couldn't be saved: " + e.getMessage());
				}
			}
		};
		form.add(firstName, lastName, eMail, organisation, password);
		add(form);
		add(new Label("username", username));
		add(new FeedbackPanel("feedback"));
		add(new BookmarkablePageLink<Void>("users", ListUsersPage.class));
		add(new BookmarkablePageLink<Void>("logout", LogoutPage.class));
	}
}
