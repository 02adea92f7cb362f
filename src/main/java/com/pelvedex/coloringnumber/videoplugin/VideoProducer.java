/*
 * Renders a short MP4 in which a faded picture is filled in pixel by pixel, then shares the file
 * or hands it to the media scanner according to a share target; it also saves a single composed
 * JPEG. One instance from getInstance carries all state in public fields. initialize sets the
 * export id, anchor and target. createVideo hands the work to a VideoCreateTask on a new thread.
 * buildFrames fills frames with 640x640 YUV images, prepareEncoder opens an H.264 encoder and an
 * MP4 muxer, encodeFrames streams frames through them, and releaseAndShare closes both and
 * dispatches the file.
 */
package com.pelvedex.coloringnumber.videoplugin;

import plugin.video.share.util.ToastRunnable;
import plugin.video.share.util.VideoScanCallback;
import plugin.video.share.util.PhotoScanCallback;
import plugin.video.share.util.FileUriHelper;
import plugin.video.share.util.VideoCreateTask;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Holds one export at a time: frames, codec, muxer, counters and share settings live in fields
 * that the static methods reach through the passed instance.
 */
public class VideoProducer {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to an
     * instance that is not fully constructed.
     */
    public static volatile VideoProducer instance;
    /**
     * Encoder input frames in playback order, each 640*640*3/2 = 614400 bytes of YUV420
     * semi-planar data from convertToYuv.
     */
    public ArrayList<byte[]> frames = new ArrayList<>();
    public boolean encoding;
    public MediaCodec encoder;
    public MediaMuxer muxer;
    /**
     * Muxer track for the video, set when the encoder reports its output format; writeSampleData
     * uses it afterwards.
     */
    public int trackIndex;
    /**
     * Counts encoded samples handed to the muxer; encodeFrames stops once it reaches
     * frames.size().
     */
    public int framesWritten;
    public MediaCodec.BufferInfo bufferInfo;
    /**
     * Next frame to queue; after the end-of-stream buffer is queued it sits at frames.size() + 1,
     * so neither input branch fires again.
     */
    public int inputFrameIndex;

    /**
     * Bottom-right corner, in output pixels, where anchoredRect places the reference or outline
     * image at its native size.
     */
    public int anchorX, anchorY;
    /**
     * Chooses the action in releaseAndShare: 1 media scan, 2 Facebook share dialog, 3 send to one
     * fixed package, 4 system chooser, any other value none.
     */
    public int shareTarget;

    public String outputPath;
    /**
     * Names the output file and is compared with releasedId to tell whether this export was
     * already finished.
     */
    public int exportId;
    /**
     * Export id of the last releaseAndShare call.
     */
    public int releasedId;
    public MediaSharingCallback callback;
    public Runnable encodeTask;

    /**
     * Stores the settings for the next export; releasedId is left as is, so calling this again
     * with an id that was already released makes createVideo share the existing file instead of
     * encoding.
     */
    public void initialize(int id, int anchorX, int anchorY, int shareTarget, MediaSharingCallback callback) {
        Log.i("UnityPlugin", "initialize Video Producer");
        exportId = id;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.shareTarget = shareTarget;

        this.callback = callback;
    }

    public void createVideo(byte[] startImage, byte[] endImage, short[] regionList, int scale, int margin, int fps) {
        createVideo(startImage, endImage, regionList, null, scale, margin, fps);
    }

    /**
     * Runs asynchronously and returns at once. When the current id was already released, it skips
     * encoding and shares the file that was written before.
     */
    public void createVideo(byte[] startImage, byte[] endImage, short[] regionList, byte[] refImage, int scale, int margin, int fps) {
        Log.i("UnityPlugin", "Start create video");

        if (releasedId == exportId) {
            releaseAndShare();
            return;
        }

        // Counters are reset here, before the thread starts, so that encodeFrames begins from the
        // first frame and a zero write count.
        encoding = true;
        inputFrameIndex = 0;
        framesWritten = 0;

        // start new thread to encode data
        encodeTask = new VideoCreateTask(this, startImage, endImage, regionList, refImage, scale, fps, margin);
        // The worker thread reads and writes this instance's public fields with no locking around
        // them.
        new Thread(encodeTask).start();
    }

    /**
     * The start bitmap supplies the final colors, and the end bitmap is the faded image whose
     * pixels are replaced one at a time. Both must be the same size, because fromRect comes from
     * the start image. The resulting list is: last frame, faded start frame, one frame per `scale`
     * copied pixels, last frame again, blank. For example, 10 region entries with scale 4 give
     * progress frames after entries 3, 7 and 9, so 6 frames in all. With no entries, only the
     * start frame is added. A scale of 0 or less makes each entry its own frame.
     */
    public static void buildFrames(VideoProducer producer, byte[] start, byte[] end, short[] regionList, byte[] refData, int scale, int margin) {
        producer.frames.clear();

        Bitmap sBmp = BitmapFactory.decodeByteArray(start, 0, start.length);
        Rect refFromRect = null, refTargetRect = null;
        Bitmap refBmp = null;
        if (refData != null) {
            refBmp = BitmapFactory.decodeByteArray(refData, 0, refData.length);
            refFromRect = producer.fullRect(refBmp);
            refTargetRect = producer.anchoredRect(refBmp);
        }

        Bitmap eBmp = BitmapFactory.decodeByteArray(end, 0, end.length);
        // Drawing the end image with alpha 51 of 255 (about 20%) onto a transparent bitmap fades
        // it. convertToYuv later premultiplies by alpha, so faded pixels come out dark unless they
        // are drawn over the white fill.
        Bitmap fadedBmp = Bitmap.createBitmap(eBmp.getWidth(), eBmp.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAlpha(51);
        Canvas fadedCanvas = new Canvas(fadedBmp);
        Rect destRect = new Rect(0, 0, eBmp.getWidth(), eBmp.getHeight());
        fadedCanvas.drawBitmap(eBmp, destRect, destRect, paint);
        eBmp.recycle();
        // The copy is mutable, which setPixel in the loop needs; bitmaps decoded from bytes are
        // immutable by default.
        eBmp = fadedBmp.copy(Bitmap.Config.ARGB_8888, true);
        fadedBmp.recycle();

        Bitmap resultBmp = Bitmap.createBitmap(outSize, outSize, Bitmap.Config.ARGB_8888);
        int startHeight = sBmp.getHeight();
        Canvas canvasFBmp = new Canvas(resultBmp);
        Paint pixelPaint = new Paint();
        // Turning off antialiasing and filtering makes each source pixel scale up as a hard square
        // block instead of being blurred.
        pixelPaint.setAntiAlias(false);
        pixelPaint.setFilterBitmap(false);

        // fit image to outSize
        Rect fromRect = producer.fullRect(sBmp);
        Rect fitted = producer.fitRect(sBmp.getWidth(), sBmp.getHeight(), margin);

        canvasFBmp.drawColor(Color.WHITE);
        // `blank` holds the canvas right after the white fill, before any image is drawn. It
        // becomes the final frame.
        byte[] blank = producer.convertToYuv(outSize, outSize, resultBmp);

        // faded image
        canvasFBmp.drawBitmap(eBmp, fromRect, fitted, pixelPaint);
        if (refFromRect != null)
            // draw ref image
            canvasFBmp.drawBitmap(refBmp, refFromRect, refTargetRect, pixelPaint);
        // add first frame
        byte[] startFrame = producer.convertToYuv(outSize, outSize, resultBmp);
        producer.frames.add(startFrame);

        int count = 0;
        // Each entry packs x in its high byte and a bottom-up row in its low byte, so images are
        // at most 256 pixels on a side.
        for (int i = 0; i < regionList.length; ++i) {
            // get x position
            int x = (regionList[i] >> 8) & 0xff;
            // get y position, flipped vertically
            int y = (startHeight - 1 - regionList[i]) & 0xff;

            // Copies the true color of one pixel from the start image into the faded image; later
            // frames keep it.
            eBmp.setPixel(x, y, sBmp.getPixel(x, y));

            // The final entry always closes a frame, even when fewer than `scale` pixels are
            // pending, so the finished image is never lost.
            if (++count >= scale || i == regionList.length - 1) {
                canvasFBmp.drawColor(Color.WHITE);

                // draw the partially colored image on screen
                canvasFBmp.drawBitmap(eBmp, fromRect, fitted, pixelPaint);

                if (refFromRect != null)
                    // draw ref image
                    canvasFBmp.drawBitmap(refBmp, refFromRect, refTargetRect, pixelPaint);

                byte[] frame = producer.convertToYuv(outSize, outSize, resultBmp);
                producer.frames.add(frame);
                if (i == regionList.length - 1) {
                    // The finished frame is also put first, so the video opens on the completed
                    // picture before replaying the fill; the white frame closes it.
                    producer.frames.add(0, frame);
                    producer.frames.add(blank);
                }

                count = 0;
            }
        }

        sBmp.recycle();
        eBmp.recycle();
        resultBmp.recycle();
    }

    /**
     * Feeds frames to the encoder and drains its output in the same loop, each wait lasting at
     * most 10 ms. It needs prepareEncoder to have set encoder, muxer and bufferInfo.
     */
    public static void encodeFrames(VideoProducer video, int fps) {
        // The loop stops once the output count reaches frames.size(), which counts one encoded
        // output per queued frame. An end-of-stream buffer is queued after the last frame, so that
        // the encoder hands out the frames it still holds. If frames is empty, the loop stops after
        // one pass.
        while (video.encoding) {
            int inputBufferIndex = video.encoder.dequeueInputBuffer(10000);

            // Timestamps are spaced 1000000/fps microseconds apart from a 132 µs base; at fps 30,
            // frame 3 gets 132 + 100000 = 100132. An fps of 0 throws ArithmeticException.
            long ptsUs = 132L + video.inputFrameIndex * 1000000L / fps;
            if (inputBufferIndex >= 0
                    && video.inputFrameIndex < video.frames.size()) {
                byte[] data = video.frames.get(video.inputFrameIndex);
                ByteBuffer in = video.encoder.getInputBuffer(inputBufferIndex);
                in.clear();
                in.put(data);
                video.encoder.queueInputBuffer(inputBufferIndex, 0, data.length, ptsUs, 0);
                ++video.inputFrameIndex;
            } else if (inputBufferIndex >= 0 && video.inputFrameIndex == video.frames.size()) {
                video.encoder.queueInputBuffer(inputBufferIndex, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                ++video.inputFrameIndex;
            }

            final int encoderStatus = video.encoder.dequeueOutputBuffer(video.bufferInfo, 10000);


            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                Log.i("CODEC", "no output from encoder' available");
            } else if(encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ) {
                // The muxer needs the track from this output format before it can be started, and
                // it must be started before the first writeSampleData.
                MediaFormat newFormat = video.encoder.getOutputFormat();
                video.trackIndex = video.muxer.addTrack(newFormat);
                video.muxer.start();

            }else if(encoderStatus < 0) {
                Log.i("CODEC", "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
            } else if ((video.bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                // The codec-config data reached the muxer with the output format; it is no frame.
                video.encoder.releaseOutputBuffer(encoderStatus, false);
            } else if(video.bufferInfo.size != 0) {
                ByteBuffer encodedData = video.encoder.getOutputBuffer(encoderStatus);
                if (encodedData != null) {
                    // sets the buffer to be at the location of the BufferInfo
                    encodedData.position(video.bufferInfo.offset);
                    // sets the buffer limit at the size of the BufferInfo
                    encodedData.limit(video.bufferInfo.offset + video.bufferInfo.size);
                    // write the data to the muxer
                    video.muxer.writeSampleData(video.trackIndex, encodedData, video.bufferInfo);
                    // release it back to the encoder
                    video.encoder.releaseOutputBuffer(encoderStatus, false);
                    // mark us as having written a frame
                    video.framesWritten++;
                } else {
                    Log.i("CODEC", "encoderOutputBuffer " + encoderStatus + " was null");
                }
            }

            // loop until we've written all of the frames we have queued
            if (video.framesWritten >= video.frames.size()) {
                video.encoding = false;
            }
        }

    }

    // converts ARGB pixels to YUV420 semi-planar, premultiplying by alpha
    public final byte[] convertToYuv(int width, int height, Bitmap bitmap) {
        int frameSize = width * height;
        int[] argb = new int[frameSize];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[frameSize * 3 / 2];
        int yIndex = 0;
        int uvIndex = frameSize;
        int a, R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                a = (argb[index] >> 24) & 0xff;
                R = ((argb[index] >> 16) & 0xff) * a / 255;
                G = ((argb[index] >> 8) & 0xff) * a / 255;
                B = (argb[index] & 0xff) * a / 255;

                Y = (77 * R + 150 * G + 29 * B + 128) >> 8;
                U = ((-43 * R - 84 * G + 127 * B + 128) >> 8) + 128;
                V = ((127 * R - 106 * G - 21 * B + 128) >> 8) + 128;

                yuv[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                if (j % 2 == 0 && index % 2 == 0) {
                    yuv[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                    yuv[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                }

                index++;
            }
        }

        return yuv;
    }

    /**
     * Side length of every frame, the encoder format and the saved photo; 4:2:0 chroma needs it to
     * be even.
     */
    private static final int outSize = 640;

    /**
     * The scan only checks that some encoder handles H.264. createEncoderByType then picks the
     * codec itself, so the one found may not be the one used. If none exists, the encoder is not
     * created, yet the output file and muxer are still set up.
     */
    public final void prepareEncoder(int fps) throws IOException {
        Log.i("UnityPlugin", "fps = " + fps);
        bufferInfo = new MediaCodec.BufferInfo();

        String mime = "video/avc";
        MediaCodecInfo codecInfo = null;
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs && codecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);

            if (!info.isEncoder()) {
                continue;
            }

            String[] types = info.getSupportedTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase(mime)) {
                    codecInfo = info;
                    break;
                }
            }
        }

        if (codecInfo == null)
            Log.e("UnityPlugin", "Unable to find an appropriate codec for " + mime);
        else {
            encoder = MediaCodec.createEncoderByType(mime);
            final int width = outSize; // dimension must be even
            final int height = outSize; // dimension must be even

            MediaFormat mediaFormat = MediaFormat.createVideoFormat(mime, width, height);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 800000);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            // This must match the layout that convertToYuv writes, or the colors come out wrong.
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            // One key frame per second.
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            encoder.configure(
                    mediaFormat,
                    null,
                    null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);

            encoder.start();
        }

        // Falls back to the internal cache when external storage is not available. The file is
        // PixelPaint_<exportId>.mp4 in an export subfolder; the result of mkdirs is not checked.
        File output = UnityPlayer.currentActivity.getExternalCacheDir();

        if (output == null) {//can't get external cache dir
            output = UnityPlayer.currentActivity.getCacheDir();//using internal instead
        }

        File exportDir = new File(output, "export");

        if (!exportDir.exists())
            exportDir.mkdirs();

        outputPath = new File(exportDir, "PixelPaint_" + exportId + ".mp4").toString();
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }


    /**
     * Must run after encoding finishes. It stops and frees the encoder and muxer, then records the
     * id so that a repeated createVideo only shares again. Sharing happens only when the file
     * exists. The callback runs on every path, even when nothing was shared and even when the
     * share target is unknown.
     */
    public final void releaseAndShare() {
        if (encoder != null) {
            encoder.stop();
            encoder.release();

            encoder = null;
            Log.i("UnityPlugin", "RELEASE CODEC");
        }

        if (muxer != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                muxer.stop();
                muxer.release();
            }

            muxer = null;
            Log.i("UnityPlugin", "RELEASE MUXER");
        }
        releasedId = exportId;

        if (!TextUtils.isEmpty(outputPath) && new File(outputPath).exists()) {
            Activity mainUnityActivity = UnityPlayer.currentActivity;

            switch (shareTarget) {
                case 1:
                    // The path passed to the scanner is the string of the URI built by
                    // FileUriHelper.getUri; the result goes to a VideoScanCallback.
                    MediaScannerConnection.scanFile(mainUnityActivity, new String[]{FileUriHelper.getUri(outputPath).toString()}, new String[]{"video/mp4"}, new VideoScanCallback());
                    break;
                case 2:
                    if (ShareDialog.canShow(ShareVideoContent.class)) {
                        try {
                            File file = new File(outputPath);

                            // FileProvider needs the authority "<package>.provider" declared in
                            // the manifest, with a path that covers the cache export folder, or
                            // getUriForFile throws; that error is caught and logged below.
                            Uri videoFileUri = FileProvider.getUriForFile(mainUnityActivity, mainUnityActivity.getPackageName() + ".provider", file);
                            ShareVideo shareVideo = new ShareVideo.Builder()
                                    .setLocalUrl(videoFileUri)
                                    .build();
                            ShareHashtag shareHashtag = new ShareHashtag.Builder()
                                    .setHashtag("#pixelpaintgame #pixelpaint #paintbynumber")
                                    .build();
                            ShareVideoContent shareVideoContent =
                                    new ShareVideoContent.Builder()
                                            .setVideo(shareVideo)
                                            .setShareHashtag(shareHashtag)
                                            .build();
                            ShareDialog shareDialog = new ShareDialog(mainUnityActivity);
                            shareDialog.show(shareVideoContent);
                        } catch (Exception e) {
                            Log.e("MEDIA SHARING", e.getMessage());
                        }
                    } else {
                        Log.e("MEDIA SHARING", "you cannot share videos :(");
                    }
                    break;
                case 3:
                    boolean appFound;
                    try {
                        // getApplicationInfo throws NameNotFoundException when the package is not
                        // installed. That case posts a ToastRunnable to the UI thread and skips
                        // the share.
                        mainUnityActivity.getPackageManager().getApplicationInfo("com.instagram.android", 0);
                        appFound = true;
                    } catch (PackageManager.NameNotFoundException exception) {
                        appFound = false;
                        mainUnityActivity.runOnUiThread(new ToastRunnable(mainUnityActivity));
                    }

                    if (appFound) {
                        // Installs a VM policy built with no detections, which replaces any
                        // StrictMode VM policy set earlier.
                        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                        StrictMode.setVmPolicy(builder.build());

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("video/*");
                        File videoFile = new File(outputPath);
                        Uri uri = FileProvider.getUriForFile(mainUnityActivity,
                                mainUnityActivity.getPackageName() + ".provider", videoFile);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        // The read grant lets the receiving app open the content URI without
                        // holding storage permission.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        shareIntent.setPackage("com.instagram.android");
                        mainUnityActivity.startActivity(shareIntent);
                    } else {
                        Log.e("MEDIA SHARING", "you cannot share videos :(");
                    }
                    break;
                case 4:
                    // The chooser lets the user pick any app that accepts video/mp4 and adds the
                    // hashtag text as EXTRA_TEXT.
                    if (mainUnityActivity != null) {
                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("video/mp4");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "#pixelpaintgame #pixelpaint #paintbynumber");
                        shareIntent.putExtra(Intent.EXTRA_STREAM,
                                FileProvider.getUriForFile(mainUnityActivity, mainUnityActivity.getPackageName() + ".provider", new File(outputPath)));
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mainUnityActivity.startActivity(Intent.createChooser(shareIntent, "Share video..."));
                    }
                    break;
                default:
                    break;
            }
        }

        if (callback != null)
            callback.onFinish();
    }

    /**
     * Lazy singleton: the null check is repeated inside the lock, so two threads racing past the
     * first check still create only one instance.
     */
    public static VideoProducer getInstance() {
        if (instance == null) {
            synchronized (VideoProducer.class) {
                if (instance == null) {
                    instance = new VideoProducer();
                }
            }
        }

        return instance;
    }

    /**
     * Draws the main image, fitted inside the margin, onto a white 640x640 canvas. The outline
     * image, if given, is placed at its own size against the anchor. The result is written as a
     * quality-100 JPEG named examplestudio_<exportId>.jpg in the cache export folder, then passed
     * to the media scanner. Write failures are rethrown as RuntimeException after the stream is
     * closed in the finally block.
     */
    public void savePhoto(byte[] mainData, byte[] outlineData, int margin) {
        Bitmap mainBmp = BitmapFactory.decodeByteArray(mainData, 0, mainData.length);
        Bitmap outlineBmp = null;
        if (outlineData != null)
            outlineBmp = BitmapFactory.decodeByteArray(outlineData, 0, outlineData.length);

        Bitmap resultBmp = Bitmap.createBitmap(outSize, outSize, Bitmap.Config.ARGB_8888);
        Canvas canvasFBmp = new Canvas(resultBmp);
        Paint pixelPaint = new Paint();
        pixelPaint.setAntiAlias(false);
        pixelPaint.setFilterBitmap(false);

        // fit image to outSize
        Rect fromRect = fullRect(mainBmp);
        Rect fitted = fitRect(mainBmp.getWidth(), mainBmp.getHeight(), margin);

        canvasFBmp.drawColor(Color.WHITE);

        // start image
        canvasFBmp.drawBitmap(mainBmp, fromRect, fitted, pixelPaint);

        if (outlineBmp != null) {
            Rect targetRect = anchoredRect(outlineBmp);
            fromRect = fullRect(outlineBmp);
            // draw ref image
            canvasFBmp.drawBitmap(outlineBmp, fromRect, targetRect, pixelPaint);
        }

        mainBmp.recycle();

        OutputStream fOut = null;
        File output = UnityPlayer.currentActivity.getExternalCacheDir();
        File dir = new File(output, "export");
        if(!dir.exists())
            dir.mkdirs();

        File file = new File(dir, "examplestudio_" + exportId + ".jpg"); // the File to save to

        try {
            // On Android 10 and later, the file is written through a content URI with a fixed
            // provider authority, which must be declared by the app; older versions write the file
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri uri = FileProvider.getUriForFile(UnityPlayer.currentActivity, "com.examplestudio.paintbynumber.pixelgame.provider", file);
                fOut = UnityPlayer.currentActivity.getContentResolver().openOutputStream(uri);
                resultBmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
                resultBmp.recycle();
            }else {
                fOut = new FileOutputStream(file);
                resultBmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
                resultBmp.recycle();
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            throw new RuntimeException(e1);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("photo_export", e.getMessage());
            throw new RuntimeException(e);
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The scan is given both JPEG MIME spellings, and its result goes to a PhotoScanCallback.
        MediaScannerConnection.scanFile(UnityPlayer.currentActivity, new String[]{FileUriHelper.getUri(file.getPath()).toString()}, new String[]{"image/jpg", "image/jpeg"}, new PhotoScanCallback());
    }

    public void savePhoto(byte[] mainData, int margin) {
        savePhoto(mainData, null, margin);
    }

    /**
     * Scales the longer side to outSize - 2*margin and centers the shorter side. Example: 100x50
     * with margin 20 gives length 600 and height 300, so left 20, right 620, top 170, bottom 470.
     * A margin above 320 makes the length negative.
     */
    public final Rect fitRect(int w, int h, int margin) {
        Rect result = new Rect();
        int newLength = outSize - margin * 2;

        if (w >= h) {
            int newHeight = h * newLength / w;
            result.left = margin;
            result.right = result.left + newLength;
            result.top = (outSize - newHeight) / 2;
            result.bottom = result.top + newHeight;
        } else {
            int newWidth = w * newLength / h;
            result.left = (outSize - newWidth) / 2;
            result.right = result.left + newWidth;
            result.top = margin;
            result.bottom = result.top + newLength;
        }

        return result;
    }

    /**
     * Keeps the bitmap at its native size, with its bottom-right corner on the anchor. Example:
     * anchor (640, 640) and a 100x40 image give left 540, top 600.
     */
    public final Rect anchoredRect(Bitmap b) {
        Rect result = new Rect();
        result.top = anchorY - b.getHeight();
        result.left = anchorX - b.getWidth();
        result.right = anchorX;
        result.bottom = anchorY;

        return result;
    }

    /**
     * Source rectangle that covers the whole bitmap, so drawBitmap takes every pixel.
     */
    public final Rect fullRect(Bitmap b) {
        Rect result = new Rect();
        result.top = 0;
        result.left = 0;
        result.right = b.getWidth();
        result.bottom = b.getHeight();

        return result;
    }
}
