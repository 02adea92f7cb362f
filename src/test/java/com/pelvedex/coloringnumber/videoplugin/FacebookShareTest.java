/*
 * Checks that share target 2 hands the finished video and hashtags to the Facebook app when that
 * app appears installed. Under Robolectric the test installs a package with a platform provider
 * that lists protocol versions, and an activity that answers the platform action. The SDK's share
 * dialog then launches that activity for a result. The video is made through UnityHostExample with
 * the pictures from VideoProducerTest, so those files must agree on sizes and hashtags.
 */
package com.pelvedex.coloringnumber.videoplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

/** Share target 2 with the Facebook app on the device; in a JVM of its own, since the SDK's state is static. */
@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest {
    /**
     * The app's package and the action its platform activity must answer; the test registers both
     * and then expects both on the started intent.
     */
    static final String APP = "com.facebook.katana", ACTION = "com.facebook.platform.PLATFORM_ACTIVITY";

    /** Stand-in for the Facebook app's platform provider: it lists the protocol versions for video and hashtags. */
    public static class PlatformProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"version"});
            // Each row is one protocol version number offered to the SDK; the values are compared
            // as literals.
            cursor.addRow(new Object[]{20141028});
            cursor.addRow(new Object[]{20160327});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void shareDialogSendsTheVideoAndHashtagsToTheFacebookApp() throws Exception {
        Activity activity = UnityHostExample.startHost();
        ShadowBuild.setBrand("generic");
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ProviderInfo provider = new ProviderInfo();
        // The authority is built from the package name, and the provider is both listed in the
        // package and created below, so that a query against that authority reaches
        // PlatformProvider.
        provider.authority = APP + ".provider.PlatformProvider";
        provider.packageName = APP;
        provider.name = PlatformProvider.class.getName();
        PackageInfo app = new PackageInfo();
        app.packageName = APP;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = APP;
        app.providers = new ProviderInfo[]{provider};
        shadowOf(activity.getPackageManager()).installPackage(app);
        // Creates a live provider instance under the authority in provider, so that content
        // queries on it resolve to the query method above.
        Robolectric.buildContentProvider(PlatformProvider.class).create(provider);
        // The activity only has to exist inside APP and accept ACTION in the DEFAULT category, so
        // that the intent can be resolved to a target.
        ComponentName proxy = new ComponentName(APP, APP + ".ProxyAuth");
        IntentFilter filter = new IntentFilter(ACTION);
        filter.addCategory("android.intent.category.DEFAULT");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(proxy);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(proxy, filter);

        // Arguments run id, anchors, target 2, start, end, regions, no reference image, scale 2,
        // margin 40, fps 10; true means onFinish came within 60 seconds.
        assertTrue(UnityHostExample.createVideo(201, 630, 630, 2, VideoProducerTest.FINISHED, VideoProducerTest.OUTLINE,
                VideoProducerTest.REGIONS, null, 2, 40, 10));

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ACTION, started.intent.getAction());
        assertEquals(APP, started.intent.getPackage());
        assertEquals(64207, started.requestCode);
        Bundle args = started.intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        assertEquals(VideoProducerTest.HASHTAGS, args.getString("HASHTAG"));
        // The video is handed over through the SDK's content provider, whose authority ends with
        // the application id set in startHost; only the prefix is checked, not the path after it.
        assertTrue(args.getString("VIDEO").startsWith("content://com.facebook.app.FacebookContentProvider1234567890/"));
    }
}
