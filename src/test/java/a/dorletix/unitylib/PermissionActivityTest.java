/*
 * Robolectric tests drive PermissionActivity, the app's launch activity, through its
 * storage-permission flow and check what it sends to the game. A fake MediaStore provider
 * registered under the "media" authority serves the paths in the shared static files list, or
 * throws when failing is set, and setUp resets both before each test. Messages to the game are
 * read back from the log under the "Unity" tag, where the UnityPlayer stub writes them, and
 * found() builds the expected text. Each test starts the activity with start(), calls its
 * callbacks or methods directly, then inspects the shadow's permission requests, vibrator and
 * toasts.
 */
package a.dorletix.unitylib;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    /**
     * Static because Robolectric creates AudioProvider itself, so the test can reach it only
     * through shared state.
     */
    private static final List<String> files = new ArrayList<>();
    /**
     * When true every query throws, which the last test uses to reach the activity's error path.
     */
    private static boolean failing;

    /** The device's MediaStore, as far as the activity reads it. */
    public static class AudioProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        /**
         * Ignores uri, projection, selection and order: each query gets one row per entry of
         * files, in list order, with its index as _id and the path as _data; two entries give rows
         * (0, /music/a.mp3) and (1, /music/b.mp3).
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (failing) throw new IllegalStateException("media storage unavailable");
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data"});
            for (int i = 0; i < files.size(); i++) cursor.addRow(new Object[]{i, files.get(i)});
            return cursor;
        }

        /**
         * The provider only serves queries; the other operations change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Tests add to or clear the list, so it is rebuilt here; otherwise paths would carry over
        // from the previous test.
        files.clear();
        files.add("/music/a.mp3");
        files.add("/music/b.mp3");
        failing = false;
        // MediaStore's content URIs use the "media" authority, so the activity's queries land on
        // this provider.
        Robolectric.setupContentProvider(AudioProvider.class, "media");
    }

    private PermissionActivity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest makes PermissionActivity the launcher activity, so the tests
        // start the component the device would.
        assertEquals(PermissionActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume, so whatever the activity does on launch has
        // happened before the test looks.
        return Robolectric.buildActivity(PermissionActivity.class, launch).setup().get();
    }

    private static List<String> sentToGame() {
        List<String> sent = new ArrayList<>();
        // Keeps the messages in the order they were sent.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) sent.add(item.msg);
        return sent;
    }

    private static String found(String paths) {
        // Each path in the expected text is followed by "\n", the last one included.
        return "Native.HaveFoundFiles: " + paths;
    }

    @Test
    public void grantedStartSendsEveryPathAndCheckPermissionSendsAgain() {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        PermissionActivity activity = start();

        // One message with both paths in provider order, and no request, since the permission was
        // already held.
        assertEquals(List.of(found("/music/a.mp3\n/music/b.mp3\n")), sentToGame());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        files.add("/music/c.mp3");
        // checkPermission queries again rather than reusing the first list, so the added path
        // shows up in a second message.
        activity.checkPermission();
        assertEquals(found("/music/a.mp3\n/music/b.mp3\n/music/c.mp3\n"), sentToGame().get(1));
    }

    @Test
    public void startWithoutPermissionAsksAndSendsOnceGranted() {
        PermissionActivity activity = start();

        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The result callbacks below must use this same code, 10.
        assertEquals(10, request.requestCode);
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(List.of(), sentToGame());

        // Robolectric does not answer the request on its own, so the test delivers the grant by
        // hand.
        activity.onRequestPermissionsResult(10, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(found("/music/a.mp3\n/music/b.mp3\n")), sentToGame());
    }

    @Test
    public void deniedAsksAgainUntilNeverAskAgainWhileCancelledOrOtherCodeDoNothing() {
        PermissionActivity activity = start();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        String[] asked = {READ_EXTERNAL_STORAGE};
        PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();

        // An empty results array and a different request code (11) must both be ignored, leaving
        // the first request as the last one made.
        activity.onRequestPermissionsResult(10, asked, new int[0]);
        activity.onRequestPermissionsResult(11, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertSame(first, shadowOf(activity).getLastRequestedPermission());

        // With a rationale to show, a denial makes the activity ask again with code 10 and still
        // send nothing.
        packages.setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(10, asked, new int[]{PackageManager.PERMISSION_DENIED});
        PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, again);
        assertEquals(10, again.requestCode);
        assertEquals(List.of(), sentToGame());

        // Once no rationale is to be shown, a denial leaves the last request unchanged.
        packages.setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, false);
        activity.onRequestPermissionsResult(10, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(again, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void belowApi23StartSendsPathsWithoutAsking() {
        int sdk = Build.VERSION.SDK_INT;
        // Runtime permissions start at API 23; at 22 the activity must read the files without
        // asking.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            PermissionActivity activity = start();
            assertEquals(List.of(found("/music/a.mp3\n/music/b.mp3\n")), sentToGame());
            assertNull(shadowOf(activity).getLastRequestedPermission());
        } finally {
            // Restored in finally so the changed SDK_INT cannot leak into later tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void vibrateRunsForTheGivenTimeOnEitherSideOfApi26() {
        PermissionActivity activity = start();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        activity.Vibrate(150);
        // The shadow records the duration of the last vibration.
        assertEquals(150, shadowOf(vibrator).getMilliseconds());

        int sdk = Build.VERSION.SDK_INT;
        // At 25 the activity must take the pre-26 path, since VibrationEffect does not exist
        // there; the result is checked after SDK_INT is restored.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            activity.Vibrate(40);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(40, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void emptyLibrarySendsNothingAndFailedQueryShowsToast() {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        // With no rows the activity sends nothing at all, not an empty path list, and shows no
        // toast.
        files.clear();
        PermissionActivity activity = start();
        assertEquals(List.of(), sentToGame());
        assertEquals(0, ShadowToast.shownToastCount());

        // A throwing query must be caught: nothing is sent and exactly one toast is shown.
        failing = true;
        activity.checkPermission();
        assertEquals(List.of(), sentToGame());
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
