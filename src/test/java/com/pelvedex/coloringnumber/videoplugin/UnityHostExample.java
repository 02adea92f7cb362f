/*
 * Plays the Unity game's role under Robolectric. startHost sets the current activity, registers an
 * H.264 encoder whose output is raw frames, and initializes the Facebook SDK offline. createVideo
 * then drives the VideoProducer singleton and blocks until its finish callback fires. The other
 * tests call both helpers, and startHost must run first in each one. The run method takes its
 * inputs from system properties, saves a photo or builds a video, and prints the output file,
 * started intents, media scans, the latest toast and the plug-in's log lines.
 */
package com.pelvedex.coloringnumber.videoplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the Unity game's part under Robolectric: mvn test -Dtest=UnityHostExample -D... (see README).
 * Not a test: plain "mvn test" does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Bytes in one 640x640 NV12 frame: a full Y plane plus half as many bytes of interleaved U,V,
     * so 409600 * 3 / 2 = 614400.
     */
    static final int FRAME_SIZE = 640 * 640 * 3 / 2;
    /**
     * Emitted first by the encoder below; HostEncoder recognises it only by its length of 8 bytes,
     * which no full frame has.
     */
    static final byte[] CODEC_CONFIG = {0, 0, 0, 1, 103, 66, 0, 30};

    /** The encoder stand-in's codec: flags its codec-config output as a real one does (robolectric.properties). */
    @Implements(MediaCodec.class)
    public static class HostEncoder extends ShadowMediaCodec {
        @Implementation
        @Override
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            // Any output buffer as long as CODEC_CONFIG gets the codec-config flag, so the
            // producer sees the marker a real encoder sets on its setup data.
            int index = super.native_dequeueOutputBuffer(info, timeoutUs);
            if (index >= 0 && info.size == CODEC_CONFIG.length)
                info.flags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
            return index;
        }
    }

    /** The host's part: the Activity Unity sets, the device's H.264 encoder, the game's Facebook SDK start. */
    public static Activity startHost() {
        // The plug-in finds its activity through UnityPlayer.currentActivity, so that field is set
        // before any producer call.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        // Stand-in for the device's H.264 encoder: each "encoded" sample is the raw YUV frame. Like a real encoder it
        // hands out its codec-config data first and holds each frame until the next input or the end of stream.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "video/avc");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("host.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        // A one-slot box the lambda can change: it holds the previous input frame, and is null
        // before the first frame and after end of stream.
        byte[][] held = {null};
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME_SIZE, FRAME_SIZE, (in, out) -> {
            // Outputs the held frame, or CODEC_CONFIG when none is held, then holds this call's
            // input; an empty input clears the slot. For example, inputs A, B, empty give outputs
            // CODEC_CONFIG, A, B.
            out.put(held[0] == null ? CODEC_CONFIG : held[0]);
            held[0] = in.hasRemaining() ? new byte[in.remaining()] : null;
            if (held[0] != null)
                in.get(held[0]);
        }));

        // The game initializes the Facebook SDK; offline, with no Graph requests.
        FacebookSdk.setExecutor(r -> { });
        // FacebookShareTest expects this id at the end of the SDK provider authority in the shared
        // video Uri.
        FacebookSdk.setApplicationId("1234567890");
        FacebookSdk.setClientToken("host-token");
        FacebookSdk.setAutoInitEnabled(false);
        FacebookSdk.sdkInitialize(activity.getApplication());
        return activity;
    }

    /** initialize(...) with the game's callback, then createVideo(...); waits for onFinish(). */
    public static boolean createVideo(int id, int anchorX, int anchorY, int shareTarget,
                                      byte[] start, byte[] end, short[] regions, byte[] ref, int scale, int margin, int fps) throws InterruptedException {
        // The producer calls the callback, which counts this latch down; that is the only signal
        // that the video job has ended.
        CountDownLatch finished = new CountDownLatch(1);
        VideoProducer producer = VideoProducer.getInstance();
        producer.initialize(id, anchorX, anchorY, shareTarget, finished::countDown);
        // A null ref selects the createVideo overload that takes no reference image.
        if (ref == null)
            producer.createVideo(start, end, regions, scale, margin, fps);
        else
            producer.createVideo(start, end, regions, ref, scale, margin, fps);
        // Waits at most 60 seconds and returns false if onFinish never came; the main looper is
        // then drained so that work posted to it runs before the caller checks results.
        boolean done = finished.await(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return done;
    }

    /**
     * Reads the file named by a system property, or returns null when the property is unset; a
     * missing file throws.
     */
    static byte[] read(String property) throws Exception {
        String path = System.getProperty(property);
        return path == null ? null : Files.readAllBytes(Paths.get(path));
    }

    /**
     * An integer system property with a default; a value that is not an integer throws
     * NumberFormatException.
     */
    static int number(String property, int fallback) {
        return Integer.parseInt(System.getProperty(property, String.valueOf(fallback)));
    }

    @Test
    public void run() throws Exception {
        Activity activity = startHost();
        int id = number("id", 1);
        int anchorX = number("anchorX", 620), anchorY = number("anchorY", 620), target = number("target", 4);
        File out;
        // Setting main selects the photo path, with an optional outline file; otherwise a video is
        // built from start, end and the regions list.
        if (System.getProperty("main") != null) {
            VideoProducer producer = VideoProducer.getInstance();
            producer.initialize(id, anchorX, anchorY, target, () -> System.out.println("onFinish"));
            if (System.getProperty("outline") == null)
                producer.savePhoto(read("main"), number("margin", 20));
            else
                producer.savePhoto(read("main"), read("outline"), number("margin", 20));
            out = new File(activity.getExternalCacheDir(), "export/examplestudio_" + id + ".jpg");
        } else {
            // regions is a comma-separated list of shorts; an unset property yields no regions
            // because splitting "" gives one empty element. A value outside the short range
            // throws.
            String[] list = System.getProperty("regions", "").split(",");
            short[] regions = new short[list[0].isEmpty() ? 0 : list.length];
            for (int i = 0; i < regions.length; i++)
                regions[i] = Short.parseShort(list[i].trim());
            boolean done = createVideo(id, anchorX, anchorY, target, read("start"), read("end"), regions, read("ref"),
                    number("scale", 1), number("margin", 20), number("fps", 10));
            System.out.println(done ? "onFinish" : "no onFinish within 60 s");
            // The names here must match the files the producer writes; frames is the producer's
            // frame list left over from the last build.
            out = new File(activity.getExternalCacheDir(), "export/PixelPaint_" + id + ".mp4");
            System.out.println("frames: " + VideoProducer.getInstance().frames.size());
        }
        System.out.println("file: " + out + " (" + out.length() + " bytes)");

        // Drains every started activity; a chooser carries the actual share intent in
        // EXTRA_INTENT, which is printed beneath it.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started + " extras " + started.getExtras());
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            if (inner != null)
                System.out.println("  chooser over: " + inner + " extras " + inner.getExtras());
        }
        System.out.println("media scan: " + ShadowMediaScannerConnection.getSavedPaths() + " " + ShadowMediaScannerConnection.getSavedMimeTypes());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // Only the two tags the plug-in logs under are printed.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.tag.equals("MEDIA SHARING") || item.tag.equals("UnityPlugin"))
                System.out.println("log " + item.tag + ": " + item.msg);
    }
}
