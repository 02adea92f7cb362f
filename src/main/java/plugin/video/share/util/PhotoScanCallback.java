/*
 * Logs, under the UnityPlugin tag, the path and content Uri that the media scanner reports once it
 * has indexed a saved photo.
 */
package plugin.video.share.util;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

public class PhotoScanCallback implements MediaScannerConnection.OnScanCompletedListener {
    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.i("UnityPlugin", "Scanned photo " + path + " -> " + uri);
    }
}
