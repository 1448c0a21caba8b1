// Stand-in of the host platform's class: plain in-memory behaviour for this project's plug-ins.
package kd.bos.session;

import java.util.HashSet;
import java.util.Set;

public class SessionManager {
    private static final Set<String> REMOVED = new HashSet<>();

    public static void removeSession(String globalSessionId) {
        REMOVED.add(globalSessionId);
    }

    public static boolean isRemoved(String globalSessionId) {
        return REMOVED.contains(globalSessionId);
    }
}
