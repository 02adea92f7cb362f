/*
 * Exercises VideoProducer under Robolectric with UnityHostExample's encoder, which outputs raw
 * NV12 frames, so the saved video holds the frames back to back and can be checked by luma. Each
 * test starts a new host in setUp and makes a video or photo from fixed 8x8 pictures. It then
 * checks the frames, or the intents, media scans, toasts or logs that its share target produces.
 * The last tests call buildFrames, convertToYuv, fitRect and anchoredRect directly on the
 * singleton.
 */
package com.pelvedex.coloringnumber.videoplugin;

import static com.pelvedex.coloringnumber.videoplugin.UnityHostExample.FRAME_SIZE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoProducerTest {
    /**
     * The hashtag text shared with the video; FacebookShareTest compares against it too.
     */
    static final String HASHTAGS = "#pixelpaintgame #pixelpaint #paintbynumber";
    // 8x8 pictures fitted with margin 40: each picture pixel covers 70x70 frame pixels from (40,40).
    static final byte[] FINISHED = png(8, 8, Color.RED), OUTLINE = png(8, 8, Color.GRAY);
    // Regions are x << 8 | (7 - y): pixels (2,1), (3,1), (4,6).
    static final short[] REGIONS = {2 << 8 | 6, 3 << 8 | 6, 4 << 8 | 1};
    /**
     * Expected luma of the red picture and of the faded gray outline; near() allows a difference
     * of 3 either way.
     */
    static final int RED_Y = 77, FADED_GRAY_Y = 230;

    Activity activity;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new activity and a new encoder slot from startHost.
        activity = UnityHostExample.startHost();
        // FileProvider keeps the first test's cache folder in a static map; each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // getDeclaredField throws if the library has no such field, which fails every test in
        // setUp.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Encodes a solid w x h picture as PNG bytes, the form in which these tests pass pictures to
     * the producer.
     */
    static byte[] png(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Makes a video with the shared pictures, anchor (630,630), scale 2, margin 40 and fps 10, and
     * returns the file path the producer writes for that id.
     */
    File video(int id, int target, byte[] ref) throws Exception {
        assertTrue(UnityHostExample.createVideo(id, 630, 630, target, FINISHED, OUTLINE, REGIONS, ref, 2, 40, 10));
        return new File(activity.getExternalCacheDir(), "export/PixelPaint_" + id + ".mp4");
    }

    /**
     * Luma of pixel (px,py) in a frame: frame n starts at n * FRAME_SIZE, and its first bytes form
     * a 640-wide Y plane.
     */
    static int y(byte[] frames, int frame, int px, int py) {
        return frames[frame * FRAME_SIZE + py * 640 + px] & 0xff;
    }

    /**
     * Samples the centre of a picture pixel's 70x70 block; for pictureX 2 the block starts at 40 +
     * 140 = 180, so its centre is 215 = 75 + 70 * 2.
     */
    static int pictureY(byte[] frames, int frame, int pictureX, int pictureY) {
        return y(frames, frame, 75 + 70 * pictureX, 75 + 70 * pictureY);
    }

    static void near(int expected, int actual) {
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) <= 3);
    }

    @Test
    public void timeLapseVideoHoldsFramesInOrderAndOtherTargetSharesNothing() throws Exception {
        byte[] frames = Files.readAllBytes(video(101, 9, null).toPath());

        // finished, faded start, after 2 pixels, after 3 pixels (finished), blank
        assertEquals(5 * FRAME_SIZE, frames.length);
        // Frame 3, reached once all three regions are painted, equals frame 0, the finished
        // picture, byte for byte.
        assertArrayEquals(Arrays.copyOfRange(frames, 0, FRAME_SIZE), Arrays.copyOfRange(frames, 3 * FRAME_SIZE, 4 * FRAME_SIZE));
        // Rows are frames 0 to 2 and columns are the regions in REGIONS order; at scale 2, frame 2
        // shows the first two regions painted.
        int[][] expected = {{RED_Y, RED_Y, RED_Y}, {FADED_GRAY_Y, FADED_GRAY_Y, FADED_GRAY_Y}, {RED_Y, RED_Y, FADED_GRAY_Y}};
        for (int frame = 0; frame < 3; frame++) {
            near(expected[frame][0], pictureY(frames, frame, 2, 1));
            near(expected[frame][1], pictureY(frames, frame, 3, 1));
            near(expected[frame][2], pictureY(frames, frame, 4, 6));
        }
        // Only the Y plane of the blank last frame is checked, and every luma byte must be 255.
        for (int i = 4 * FRAME_SIZE; i < 4 * FRAME_SIZE + 640 * 640; i++)
            assertEquals(255, frames[i] & 0xff);

        // Target 9 starts no activity and triggers no media scan.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    @Test
    public void referenceImageSitsOnTheAnchorInEveryFrame() throws Exception {
        // Target 0 with a 4x4 blue reference image.
        byte[] frames = Files.readAllBytes(video(102, 0, png(4, 4, Color.BLUE)).toPath());

        // blue has Y 29; the 4x4 image covers (626,626)-(629,629)
        for (int frame = 0; frame < 4; frame++) {
            // Pixels (630,630) and (625,625) stay white, so the image ends just before the anchor
            // point; the first four frames are checked.
            assertEquals(29, y(frames, frame, 629, 629));
            assertEquals(29, y(frames, frame, 626, 626));
            assertEquals(255, y(frames, frame, 630, 630));
            assertEquals(255, y(frames, frame, 625, 625));
        }
    }

    @Test
    public void galleryScansTheVideoPath() throws Exception {
        File file = video(103, 1, null);

        // Target 1 scans exactly one path, the video's, with the type video/mp4.
        assertEquals(Collections.singleton(file.getPath()), ShadowMediaScannerConnection.getSavedPaths());
        assertEquals(Collections.singleton("video/mp4"), ShadowMediaScannerConnection.getSavedMimeTypes());
    }

    @Test
    public void instagramGetsTheVideoOrAToastWhenMissing() throws Exception {
        // Without Instagram installed, target 3 shows only the toast and starts nothing.
        video(104, 3, null);
        assertEquals("Instagram is not installed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        instagram.applicationInfo = new android.content.pm.ApplicationInfo();
        instagram.applicationInfo.packageName = instagram.packageName;
        // Installing a package named com.instagram.android is enough for the second run to send
        // the video to it.
        shadowOf(activity.getPackageManager()).installPackage(instagram);
        video(105, 3, null);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("video/*", sent.getType());
        assertEquals("com.instagram.android", sent.getPackage());
        // A FileProvider content Uri under the export folder, with read permission granted to the
        // receiving app.
        assertEquals("content://com.examplestudio.paintbynumber.pixelgame.provider/export/PixelPaint_105.mp4",
                sent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void chooserWrapsTheVideoAndHashtags() throws Exception {
        // Target 4 starts a chooser titled Share video... that wraps the send intent.
        video(106, 4, null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share video...", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("video/mp4", sent.getType());
        assertEquals(HASHTAGS, sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("content://com.examplestudio.paintbynumber.pixelgame.provider/export/PixelPaint_106.mp4",
                sent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void facebookWithoutItsAppLogsAndFinishes() throws Exception {
        // Without the Facebook app, target 2 starts nothing and logs the message; video() still
        // asserts that onFinish came.
        video(107, 2, null);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("MEDIA SHARING").stream().anyMatch(l -> l.msg.equals("you cannot share videos :(")));
    }

    @Test
    public void sameIdSharesTheReleasedVideoAgainWithoutEncoding() throws Exception {
        File file = video(108, 1, null);
        long length = file.length();
        // Clears the first run's scan so the check below sees only the second run's.
        ShadowMediaScannerConnection.reset();

        // Same id with no regions: the file length stays the same, it is scanned again, and the
        // "fps = " log line appears only once across both runs.
        assertTrue(UnityHostExample.createVideo(108, 630, 630, 1, FINISHED, OUTLINE, new short[0], null, 2, 40, 10));

        assertEquals(length, file.length());
        assertEquals(Collections.singleton(file.getPath()), ShadowMediaScannerConnection.getSavedPaths());
        assertEquals(1, ShadowLog.getLogsForTag("UnityPlugin").stream().filter(l -> l.msg.startsWith("fps = ")).count());
    }

    @Test
    public void photoIsFittedWithOutlineAtAnchorAndScanned() throws Exception {
        VideoProducer producer = VideoProducer.getInstance();
        // No callback is passed for photos; anchor (640,640) puts the 4x4 outline at (636..639,
        // 636..639).
        producer.initialize(109, 640, 640, 1, null);
        producer.savePhoto(FINISHED, png(4, 4, Color.BLUE), 40);
        producer.initialize(110, 640, 640, 1, null);
        producer.savePhoto(FINISHED, 40);

        File withOutline = new File(activity.getExternalCacheDir(), "export/examplestudio_109.jpg");
        File plain = new File(activity.getExternalCacheDir(), "export/examplestudio_110.jpg");
        Bitmap photo = BitmapFactory.decodeFile(withOutline.getPath());
        assertEquals(640, photo.getWidth());
        assertEquals(640, photo.getHeight());
        // (20,20) is inside the 40-pixel margin, (320,320) is inside the fitted red picture, and
        // (638,638) lies under the outline only in the first photo.
        assertColor(Color.WHITE, photo.getPixel(20, 20));
        assertColor(Color.RED, photo.getPixel(320, 320));
        assertColor(Color.BLUE, photo.getPixel(638, 638));
        assertColor(Color.WHITE, BitmapFactory.decodeFile(plain.getPath()).getPixel(638, 638));
        assertEquals(new HashSet<>(Arrays.asList(withOutline.getPath(), plain.getPath())), ShadowMediaScannerConnection.getSavedPaths());
    }

    static void assertColor(int expected, int actual) {
        // Compares the blue, green and red bytes within 8 to absorb JPEG loss, and ignores alpha.
        for (int shift = 0; shift < 24; shift += 8)
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) <= 8);
    }

    @Test
    public void buildFramesBatchesByScale() {
        VideoProducer producer = VideoProducer.getInstance();
        producer.initialize(111, 0, 0, 0, null);
        // scale above, equal to and at most 0 against 3 regions
        int[][] scaleAndFrames = {{10, 4}, {3, 4}, {0, 6}};
        for (int[] c : scaleAndFrames) {
            VideoProducer.buildFrames(producer, FINISHED, OUTLINE, REGIONS, null, c[0], 40);
            assertEquals("scale " + c[0], c[1], producer.frames.size());
        }
        // With no regions, only one frame is built.
        VideoProducer.buildFrames(producer, FINISHED, OUTLINE, new short[0], null, 2, 40);
        assertEquals(1, producer.frames.size());
        // x 129 sets the short's high bit; a 130x1 picture's pixel 129 covers (596..599, 318..321)
        VideoProducer.buildFrames(producer, png(130, 1, Color.RED), png(130, 1, Color.GRAY), new short[]{(short) (129 << 8)}, null, 1, 40);
        // Frame 0 is the finished picture, so the centre of pixel 129's block is red; building
        // with a negative region short must not throw.
        near(RED_Y, y(producer.frames.get(0), 0, 598, 320));
    }

    @Test
    public void convertToYuvWritesNv12() {
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(2, 0, Color.BLUE);
        bitmap.setPixel(3, 1, Color.TRANSPARENT);

        // Passes the bitmap's own 4x2 size.
        byte[] yuv = VideoProducer.getInstance().convertToYuv(4, 2, bitmap);

        // Y plane, then one U,V pair per 2x2 block taken from its top-left pixel
        assertArrayEquals(new byte[]{-1, -1, 29, -1, -1, -1, -1, 0, (byte) 128, (byte) 128, (byte) 255, 107}, yuv);
    }

    @Test
    public void rectanglesFitAndAnchor() {
        VideoProducer producer = VideoProducer.getInstance();
        // A 100x50 picture is fitted to 640 - 2 * 20 = 600 wide, so 300 high, and centred with top
        // (640 - 300) / 2 = 170; the tall case swaps the axes.
        assertEquals(new Rect(20, 170, 620, 470), producer.fitRect(100, 50, 20));
        assertEquals(new Rect(170, 20, 470, 620), producer.fitRect(50, 100, 20));
        producer.initialize(112, 600, 600, 0, null);
        // The bitmap's bottom-right corner sits at the anchor (600,600), so 100x50 spans 500..600
        // by 550..600.
        assertEquals(new Rect(500, 550, 600, 600), producer.anchoredRect(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
    }
}
