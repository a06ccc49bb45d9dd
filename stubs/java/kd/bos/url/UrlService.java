/* Stand-in for the form platform's URL service: addresses built on the base URL of the settings. */
package kd.bos.url;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.context.RequestContext;

public class UrlService {

    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        return RequestContext.setting("bos.url");
    }

    public static String getImageFullUrl(String path) {
        return RequestContext.setting("bos.url") + "/fs/image/" + path;
    }

    public static String getAttachmentFullUrl(String path) {
        return RequestContext.setting("bos.url") + "/attachment/download?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8);
    }
}
