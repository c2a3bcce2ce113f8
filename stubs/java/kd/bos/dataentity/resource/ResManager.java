// Stand-in of the host platform (resource texts), for running the plugins here.
package kd.bos.dataentity.resource;

public class ResManager {
    /** The text; formatted with the args only when args are given. */
    public static String loadKDString(String text, String resId, String resGroup, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
