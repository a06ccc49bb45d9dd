/*
 * Stand-in for the form platform's request context: tenant and current user come from the
 * settings (bos.properties, overridden by system properties of the same name).
 */
package kd.bos.context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class RequestContext {
    private static final Properties SETTINGS = new Properties();
    private static final RequestContext CONTEXT = new RequestContext();

    static {
        try (InputStream in = RequestContext.class.getClassLoader().getResourceAsStream("bos.properties")) {
            SETTINGS.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String setting(String name) {
        return System.getProperty(name, SETTINGS.getProperty(name));
    }

    public static RequestContext get() {
        return CONTEXT;
    }

    public String getTenantCode() {
        return setting("bos.tenant");
    }

    public long getCurrUserId() {
        return Long.parseLong(setting("bos.user"));
    }
}
