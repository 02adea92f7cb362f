/*
 * Runs the whole video job on whichever thread executes it. It builds the frames from the start
 * and end images, regions and optional reference image, prepares the encoder at the frame rate,
 * encodes the frames, and then releases and shares the result. All four steps act on one producer
 * in that fixed order. An IOException stops the remaining steps, including sharing, and is only
 * logged.
 */
package plugin.video.share.util;

import android.util.Log;

import com.pelvedex.coloringnumber.videoplugin.VideoProducer;

import java.io.IOException;

public class VideoCreateTask implements Runnable {
    private final VideoProducer producer;
    private final byte[] start, end, refImage;
    private final short[] regionList;
    private final int scale, fps, margin;

    public VideoCreateTask(VideoProducer producer, byte[] start, byte[] end, short[] regionList, byte[] refImage, int scale, int fps, int margin) {
        this.producer = producer;
        this.start = start;
        this.end = end;
        this.regionList = regionList;
        this.refImage = refImage;
        this.scale = scale;
        this.fps = fps;
        this.margin = margin;
    }

    @Override
    public void run() {
        try {
            VideoProducer.buildFrames(producer, start, end, regionList, refImage, scale, margin);
            producer.prepareEncoder(fps);
            VideoProducer.encodeFrames(producer, fps);
            producer.releaseAndShare();
        } catch (IOException e) {
            Log.e("UnityPlugin", "prepareEncoder failed: " + e.getMessage());
        }
    }
}
