// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {
    public static String getImageFullUrl(String path) {
        return RequestContext.get().getClientFullContextPath() + "attachment/preview.do?path=" + path;
    }
}
