/*
 * The form takes a username, reads that account through UserManager and sends a mail to it through
 * a Mailer built from the SMTP settings of the application's Configuration. Each result (sent,
 * unknown user or failed mail) appears in the feedback panel.
 */
package brinodex.security.sso.ui.pages;

import org.apache.shiro.authc.UnknownAccountException;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.RequiredTextField;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.Model;

import brinodex.security.sso.Configuration;
import brinodex.security.sso.ui.SSOWebApplication;
import brinodex.security.sso.user.SSOAccount;
import brinodex.security.sso.user.UserManager;
import brinodex.security.sso.utils.Mailer;

/**
 * Mails an account's password to the account's e-mail address.
 */
public class PasswordRecoveryPage extends WebPage {

	public PasswordRecoveryPage() {
		final RequiredTextField<String> username = new RequiredTextField<String>("username", new Model<String>());
		Form<Void> form = new Form<Void>("recoveryForm") {
			private static final long serialVersionUID = 1L;

			@Override
			protected void onSubmit() {
				try {
					SSOAccount account = UserManager.get().getUser(username.getModelObject());
					Configuration config = SSOWebApplication.get().getConfiguration();
					// The last argument is true exactly when an SMTP user is set, so
					// authentication is used only then.
					new Mailer(config.getSmtpServer(), config.getSmtpPort(), config.getSmtpUser(),
							config.getSmtpPassword(), config.getSmtpUser() != null).sendMail(
							config.getMailSender(), account.getEMail(), "Single Sign-On password recovery",
							"Hello " + account.getUsername() + ",\n\nyour password is: " + account.getPassword());
					info("Your password has been sent to your e-mail address.");
				} catch (UnknownAccountException e) {
					// This catch must come before the general one, since Java rejects a catch for
					// a subclass after one for its superclass; getUser signals an unknown name
					// this way.
					error("There is no user '" + username.getModelObject() + "'.");
				} catch (Exception e) {
					error("The mail couldn't be sent: " + e.getMessage());
				}
			}
		};
		form.add(username);
		add(form);
		add(new FeedbackPanel("feedback"));
		add(new BookmarkablePageLink<Void>("login", LoginPage.class));
	}
}
