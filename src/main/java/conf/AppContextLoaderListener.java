/*
 * At startup, loads the Spring root context, stores it in AppContextHolder, then loads application
 * properties; shutdown only defers to the parent listener.
 */
package conf;

import com.belterix.Constants;

import javax.servlet.ServletContextEvent;

import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class AppContextLoaderListener extends ContextLoaderListener {

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		super.contextDestroyed(event);
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		// Must come first: the parent call creates the context and registers it on the servlet
		// context, where the next line looks it up.
		super.contextInitialized(event);
		//保存SpringMVC上下文
		AppContextHolder.setContext(WebApplicationContextUtils.getWebApplicationContext(event.getServletContext()));
		Constants.initProperties();

	}

}
