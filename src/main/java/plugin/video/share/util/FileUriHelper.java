package plugin.video.share.util;

import android.net.Uri;

public class FileUriHelper {
    // The callers hand toString() to MediaScannerConnection.scanFile, which takes paths, so the
    // Uri keeps the plain path (Uri.fromFile would give file://...).
    public static Uri getUri(String path) {
        return Uri.parse(path);
    }
}
