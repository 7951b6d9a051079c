package garsavo.scpinas.tools;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * A file URI gives its own path. Any other URI is copied into the app's cache folder, named
     * after its last path segment, and that copy's path is returned. Null on failure.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return uri.getPath();
        }

        String name = uri.getLastPathSegment();
        if (name == null || name.trim().isEmpty()) name = "imported_file";
        name = name.substring(name.lastIndexOf('/') + 1);

        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) return null;
            File file = new File(context.getCacheDir(), name);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } finally {
                out.close();
                in.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e("FileUtil", "getPath: " + e.getMessage());
            return null;
        }
    }
}
