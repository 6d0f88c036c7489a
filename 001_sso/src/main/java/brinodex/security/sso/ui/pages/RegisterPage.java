/*
 * The form collects a username, a password and four optional details and passes them to
 * UserManager.addUser with the role constant for ordinary users. On success the browser goes to
 * the login page. A taken username or any other failure keeps this page and shows the reason.
 */
package brinodex.security.sso.ui.pages;

import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.RequiredTextField;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.Model;

import brinodex.security.sso.commons.Constants;
import brinodex.security.sso.exceptions.UserAlreadyExistsException;
import brinodex.security.sso.user.UserManager;

/**
 * Creates an account with the role sso_user.
 */
public class RegisterPage extends WebPage {

	public RegisterPage() {
		final RequiredTextField<String> username = new RequiredTextField<String>("username", new Model<String>());
		// PasswordTextField is required by default in Wicket, so the password must be entered,
		// like the username. The four detail fields may stay empty and then reach addUser as null.
		final PasswordTextField password = new PasswordTextField("password", new Model<String>());
		final TextField<String> firstName = new TextField<String>("firstName", new Model<String>());
		final TextField<String> lastName = new TextField<String>("lastName", new Model<String>());
		final TextField<String> eMail = new TextField<String>("eMail", new Model<String>());
		final TextField<String> organisation = new TextField<String>("organisation", new Model<String>());
		Form<Void> form = new Form<Void>("registerForm") {
			private static final long serialVersionUID = 1L;

			@Override
			protected void onSubmit() {
				try {
					UserManager.get().addUser(username.getModelObject(), password.getModelObject(),
							firstName.getModelObject(), lastName.getModelObject(), eMail.getModelObject(),
							organisation.getModelObject(), Constants.ROLE_SSO_USER);
					// The message goes on the session, not the page, because setResponsePage
					// leaves this page; the login page's feedback panel then shows it.
					getSession().info("Account '" + username.getModelObject() + "' created. Please log in.");
					setResponsePage(LoginPage.class);
				} catch (UserAlreadyExistsException e) {
					error(e.getMessage());
				} catch (Exception e) {
					error("The account couldn't be created: " + e.getMessage());
				}
			}
		};
		form.add(username, password, firstName, lastName, eMail, organisation);
		add(form);
		add(new FeedbackPanel("feedback"));
		add(new BookmarkablePageLink<Void>("login", LoginPage.class));
	}
}
