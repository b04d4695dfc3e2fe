/*
 * Keeps one Spring web application context in a static field, so code anywhere can look it up.
 */
package conf;

import org.springframework.web.context.WebApplicationContext;

/**
 * 保存SpringMVC上下文
 */
public class AppContextHolder {
    private static  WebApplicationContext context = null;

    public static void setContext(WebApplicationContext webApplicationContext) {
    	context = webApplicationContext;
    }

    public static WebApplicationContext getContext() {
        // Null until setContext has run.
        return context;
    }
}
