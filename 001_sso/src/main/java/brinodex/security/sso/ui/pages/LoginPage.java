/*
 * Builds a username and password form whose submit logs the Shiro subject in and then moves on. A
 * failed login stays on the page with an error in the feedback panel, and links lead to
 * registration and password recovery.
 */
package brinodex.security.sso.ui.pages;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.RequiredTextField;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.Model;

/**
 * Logs the current subject in; its session id goes to the client in the SSO_SESSION_ID cookie.
 */
public class LoginPage extends WebPage {

	public LoginPage() {
		final RequiredTextField<String> username = new RequiredTextField<String>("username", new Model<String>());
		final PasswordTextField password = new PasswordTextField("password", new Model<String>());
		Form<Void> form = new Form<Void>("loginForm") {
			private static final long serialVersionUID = 1L;

			@Override
			protected void onSubmit() {
				try {
					SecurityUtils.getSubject().login(
							new UsernamePasswordToken(username.getModelObject(), password.getModelObject()));
					// continueToOriginalDestination returns to the page that redirected here for a
					// login, if there is one, and otherwise returns false; in that case the
					// profile page follows.
					if (!continueToOriginalDestination()) {
						setResponsePage(EditProfilePage.class);
					}
				} catch (AuthenticationException e) {
					// An unknown user and a wrong password both end here with the same message.
					// Other runtime failures are not caught.
					error("Wrong username or password.");
				}
			}
		};
		form.add(username, password);
		add(form);
		add(new FeedbackPanel("feedback"));
		add(new BookmarkablePageLink<Void>("register", RegisterPage.class));
		add(new BookmarkablePageLink<Void>("passwordRecovery", PasswordRecoveryPage.class));
	}
}
