package brinodex.webapp.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Bean that hands the Spring context it is declared in (the web application's) to code that is
 * not managed by Spring, such as the REST resources.
 */
public class AppContext implements ApplicationContextAware {

	/**
	 * Static: the last context given to the setter is the one every caller sees, and it is null
	 * before then.
	 */
	private static ApplicationContext context;

	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	public static ApplicationContext getApplicationContext() {
		return context;
	}
}
