/*
 * Collects the file paths of all audio items on external storage through MediaStore and passes
 * them to Unity as one newline-separated string, sent to object "Native", method "HaveFoundFiles".
 * Below API 23 the query runs straight from onCreate. From API 23 on, checkPermission runs it only
 * once READ_EXTERNAL_STORAGE is granted; otherwise it requests the permission with code 10 and
 * onRequestPermissionsResult runs the query after a grant. The query-and-send block appears three
 * times, so any change to it must be made in each copy. Vibrate is a separate helper that sets off
 * a single vibration.
 */
package a.dorletix.unitylib;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class PermissionActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Unity player must be set up by the superclass before any message is sent to it.
        super.onCreate(savedInstanceState);

        // Runtime permissions start at API 23 (M). Below that, the permission is granted at
        // install, so the query can run at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            checkPermission();
        }
        else
        {
            ContentResolver resolver = getContentResolver();
            Cursor c = null;

            try
            {
                // With no projection or selection, the query returns every column of every audio
                // row.
                c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                // moveToFirst is false on an empty result, so with no audio files Unity gets no
                // message at all.
                if (c !=null && c.moveToFirst())
                {
                    String paths = "";
                    do {
                        // Every path, the last one included, ends with a newline, so rows "/a.mp3"
                        // and "/b.mp3" give "/a.mp3\n/b.mp3\n".
                        paths+=c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)) + "\n";

                    }while (c.moveToNext());

                    // "Native" and "HaveFoundFiles" must match a GameObject name and method on the
                    // Unity side.
                    UnityPlayer.UnitySendMessage("Native", "HaveFoundFiles", paths);
                }
            }
            catch (Exception e)
            {
                // On any exception a toast is shown and nothing is sent.
                Toast.makeText(this, "", Toast.LENGTH_LONG).show();
            }
            finally
            {
                // The cursor is closed whether or not the query or read threw.
                if (c != null) c.close();
            }
        }
    }

    /**
     * checkSelfPermission exists only from API 23, so this is reached from the M branch of
     * onCreate.
     */
    public void checkPermission()
    {
        if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            ContentResolver resolver = getContentResolver();
            Cursor c = null;

            try
            {
                String paths = "";
                c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                if (c !=null && c.moveToFirst())
                {
                    do {
                        paths+=c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)) + "\n";

                    }while (c.moveToNext());

                    UnityPlayer.UnitySendMessage("Native", "HaveFoundFiles", paths);
                }
            }
            catch (Exception e)
            {
                Toast.makeText(this, "", Toast.LENGTH_LONG).show();
            }
            finally
            {
                if (c != null) c.close();
            }
        }
        else
        {
            // The result comes back later, in onRequestPermissionsResult.
            requestPermission();
        }
    }

    private void requestPermission()
    {
        // Both branches make the same request. Code 10 is what onRequestPermissionsResult checks
        // for.
        if (shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE))
            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 10);
        else
            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 10);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // grantResults is empty when the permission dialog was cancelled
        if (requestCode == 10 && grantResults.length > 0) {
            // Only one permission is requested, so index 0 holds its result.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ContentResolver resolver = getContentResolver();
                Cursor c = null;

                try
                {
                    String paths = "";
                    c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                    if (c !=null && c.moveToFirst())
                    {
                        do {
                            paths+=c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)) + "\n";

                        }while (c.moveToNext());

                        UnityPlayer.UnitySendMessage("Native", "HaveFoundFiles", paths);
                    }
                }
                catch (Exception e)
                {
                    Toast.makeText(this, "", Toast.LENGTH_LONG).show();
                }
                finally
                {
                    if (c != null) c.close();
                }
            }
            else if (shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE))
            {
                // A plain denial sends the same request again, so the prompt repeats until the
                // permission is granted. After "don't ask again" the system denies at once, so
                // asking again would loop.
                requestPermission();
            }
        }
    }

    /**
     * The duration is in milliseconds, so Vibrate(200) gives one 200 ms pulse. Below API 26 the
     * plain long overload is used; from API 26 a one-shot VibrationEffect at default amplitude is
     * used.
     */
    public void Vibrate(int milliseconds)
    {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            vibrator.vibrate(milliseconds);
        }
        else
        {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }
}
