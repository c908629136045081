/*
 * Forces a file stream's written data to the storage device through its descriptor. It returns
 * true on success or for a null stream, and false after logging an IOException.
 */
package nu.welriza.moondeck.util;

import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    public static boolean sync(FileOutputStream stream) {
        boolean ret = false;

        if (stream != null) {
            try {
                stream.getFD().sync();
                ret = true;
            } catch (IOException e) {
                Log.w(e);
            }
        } else {
            ret = true;
        }

        return ret;
    }
}
