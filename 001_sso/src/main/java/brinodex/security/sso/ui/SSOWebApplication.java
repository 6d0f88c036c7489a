/*
 * Configures the Wicket web interface at startup. It reads Spring beans, pushes session lifetime
 * and validation interval into Shiro, and mounts bookmarkable paths matched without regard to
 * case. It also adds web resource folders, installs Shiro annotation authorization and sets the
 * session cookie. setSpringSettings must run before initConfig and configureCookie, because both
 * call getConfiguration, which reads the context field it fills.
 */
package brinodex.security.sso.ui;

import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.protocol.http.SecondLevelCacheSessionStore;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.protocol.http.WebRequestCycleProcessor;
import org.apache.wicket.protocol.http.request.WebRequestCodingStrategy;
import org.apache.wicket.request.IRequestCodingStrategy;
import org.apache.wicket.request.IRequestCycleProcessor;
import org.apache.wicket.request.target.coding.BookmarkablePageRequestTargetUrlCodingStrategy;
import org.apache.wicket.session.ISessionStore;
import org.apache.wicket.settings.IResourceSettings;
import org.apache.wicket.spring.injection.annot.SpringComponentInjector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.wicketstuff.shiro.annotation.AnnotationsShiroAuthorizationStrategy;
import org.wicketstuff.shiro.authz.ShiroUnauthorizedComponentListener;
import org.wicketstuff.shiro.wicket.page.store.SessionPageStore;

import brinodex.security.sso.Configuration;
import brinodex.security.sso.authorization.CustomShiroAuthorizationStrategy;
import brinodex.security.sso.commons.Constants;
import brinodex.security.sso.persistence.SSOSessionValidationScheduler;
import brinodex.security.sso.ui.pages.ClientSoftwareOverviewPage;
import brinodex.security.sso.ui.pages.ContactPage;
import brinodex.security.sso.ui.pages.EditProfilePage;
import brinodex.security.sso.ui.pages.ListUsersPage;
import brinodex.security.sso.ui.pages.LoginPage;
import brinodex.security.sso.ui.pages.LogoutPage;
import brinodex.security.sso.ui.pages.PasswordRecoveryPage;
import brinodex.security.sso.ui.pages.RegisterPage;
import brinodex.security.sso.ui.pages.SessionExpiredPage;
import brinodex.security.sso.ui.pages.UnauthorizedPage;
import brinodex.webapp.utils.AppContext;

/**
 * Wicket application object of the SSO web interface.
 */
public class SSOWebApplication extends WebApplication
{
	private Logger logger = LoggerFactory.getLogger(SSOWebApplication.class);
	
	/**
	 * Null until setSpringSettings runs; getConfiguration depends on it.
	 */
	private ApplicationContext context;

    /**
     * @see org.apache.wicket.Application#getHomePage()
     */
	@Override
    public Class<? extends WebPage> getHomePage() {
        return LoginPage.class;
    }

    /**
     * @see org.apache.wicket.Application#init()
     */
	@Override
	public void init()
	{
		super.init();

		// Page shown when a page has expired
		this.getApplicationSettings().setPageExpiredErrorPage(
				SessionExpiredPage.class);

		// Must stay ahead of initConfig and configureCookie, which dereference context through
		// getConfiguration.
		setSpringSettings();

		// Mount support pages
		mount(new BookmarkablePageRequestTargetUrlCodingStrategy("/support/contact", ContactPage.class, "contact"));
		mount(new BookmarkablePageRequestTargetUrlCodingStrategy("/support/clients", ClientSoftwareOverviewPage.class, "clients"));
		mount(new BookmarkablePageRequestTargetUrlCodingStrategy("/support/password-recovery", PasswordRecoveryPage.class, "password-recovery"));
		// Mount user pages
		mount(new BookmarkablePageRequestTargetUrlCodingStrategy("/login", LoginPage.class, "login"));
		mount(new BookmarkablePageRequestTargetUrlCodingStrategy("/profile", EditProfilePage.class,	"profile"));
		mount(new BookmarkablePageRequestTargetUrlCodingStrategy("/register", RegisterPage.class, "register"));
		mount(new BookmarkablePageRequestTargetUrlCodingStrategy("/logout", LogoutPage.class, "logout"));

		// Mount admin pages
		mount(new BookmarkablePageRequestTargetUrlCodingStrategy("/admin/users", ListUsersPage.class, "admin/users"));

		getMarkupSettings().setDefaultMarkupEncoding("UTF-8");

		initConfig();

		initSecurity();

		configureCookie();
	}


	/**
	 * Adds html, img, css and script folders under the configured web resources directory. If
	 * anything throws, only the message is logged and later folders may be missing. The finally
	 * block disables Ajax debug mode in every case.
	 */
	private void initConfig()
	{
		try
		{
			String resourceBase = getConfiguration().getWebResourcesDir();
			IResourceSettings resourceSettings = getResourceSettings();
			resourceSettings.addResourceFolder(resourceBase + "/html");
			resourceSettings.addResourceFolder(resourceBase + "/img");
			resourceSettings.addResourceFolder(resourceBase + "/css");
			resourceSettings.addResourceFolder(resourceBase + "/script");

			resourceSettings.setResourceStreamLocator(new PathStripperLocator());
		}
		catch(Exception e)
		{
			logger.error(e.getMessage());
			return;
		}
		finally
		{
			getDebugSettings().setAjaxDebugModeEnabled(false);
		}
	}

    @SuppressWarnings("deprecation")
	protected IRequestCycleProcessor newRequestCycleProcessor() {
        // Overrides only the coding strategy so that mount paths are matched case-insensitively.
        return new WebRequestCycleProcessor() {
            @Override
            protected IRequestCodingStrategy newRequestCodingStrategy() {
                WebRequestCodingStrategy.Settings stratSettings = new WebRequestCodingStrategy.Settings();
                stratSettings.setMountsCaseSensitive(false);
                return new WebRequestCodingStrategy(stratSettings);
            }
        };
    }

	private void setSpringSettings()
	{
		// Throws if no root Spring web context is registered in the servlet context, which aborts
		// init.
		context = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext());
        // Lets components receive Spring beans when they are instantiated.
        addComponentInstantiationListener(new SpringComponentInjector(this));
        
        SSOSessionValidationScheduler sessionValidator = (SSOSessionValidationScheduler) context.getBean("sessionValidationScheduler");

        Configuration config = (Configuration) context.getBean("configuration");

		// The casts assume these bean types; any other type fails init with ClassCastException.
		DefaultWebSessionManager wm = (DefaultWebSessionManager) context.getBean("theSessionManager");

		// The configured lifetime becomes the Shiro manager's global timeout, which the REST
		// timeout resource reports through UserManager.
		wm.setGlobalSessionTimeout(config.getSessionLifetime() );
		sessionValidator.setInterval(config.getSessionValidationInterval());
	}

	@Override
	protected ISessionStore newSessionStore()
	{
		// Page versions are held through SessionPageStore behind Wicket's second-level cache
		// session store.
		return new SecondLevelCacheSessionStore(this, new SessionPageStore(100));
	}

	private void initSecurity()
	{
		// The same strategy instance is used for the checks and handed to the listener. The
		// listener sends blocked requests to LoginPage or UnauthorizedPage.
		final AnnotationsShiroAuthorizationStrategy authz = new CustomShiroAuthorizationStrategy();		
		getSecuritySettings().setAuthorizationStrategy(authz);

		getSecuritySettings().setUnauthorizedComponentInstantiationListener(
				new ShiroUnauthorizedComponentListener(LoginPage.class, UnauthorizedPage.class, authz));
	}
	
	public static SSOWebApplication get()
	{
		// Casts the Wicket application bound to the current thread, so it only works where Wicket
		// has bound one.
		return (SSOWebApplication) WebApplication.get();
	}
	
	private void configureCookie()
	{
		Configuration config = getConfiguration();
		boolean ssl = config.getSsl();
		String host = config.getHost();
		// The session manager is looked up through AppContext rather than the context field.
		DefaultWebSessionManager sessionManager = (DefaultWebSessionManager) AppContext.getApplicationContext()
                .getBean("theSessionManager");
		// The cookie takes the same name the REST resources read as their session-id URL
		// parameter. It is Secure when ssl is configured, HttpOnly, and scoped to the configured
		// host as its domain.
		sessionManager.getSessionIdCookie().setName(Constants.SSO_SESSION_ID);
		sessionManager.getSessionIdCookie().setSecure(ssl);
		sessionManager.getSessionIdCookie().setHttpOnly(true);
		sessionManager.getSessionIdCookie().setDomain(host);
	}
	
	public Configuration getConfiguration()
	{
		// Looked up from the Spring context on every call, so it requires setSpringSettings to
		// have run first.
		return (Configuration) context.getBean("configuration");
	}
}
