// Host stand-in: localised texts; this host has one language, so the given text is returned, its
// {0} or %1$s placeholders filled.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        if (text.contains("%")) {
            return String.format(text, args);
        }
        return MessageFormat.format(text.replace("'", "''"), args);
    }
}
