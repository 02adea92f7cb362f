/*
 * Logs, under the UnityPlugin tag, the path and content Uri that the media scanner reports after
 * it has indexed a saved video.
 */
package plugin.video.share.util;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

public class VideoScanCallback implements MediaScannerConnection.OnScanCompletedListener {
    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.i("UnityPlugin", "Scanned video " + path + " -> " + uri);
    }
}
