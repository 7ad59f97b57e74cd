/*
 * Checks that NativeShare.shareData opens a chooser around an ACTION_SEND intent. An empty file
 * path gives text only. A file under the app's files directory is attached as a FileProvider
 * content Uri with a read grant. A file outside the provider's roots is rejected.
 */
package com.telsalio.sharedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NativeShareTest {
    /**
     * The content Uri's authority is checked against this value, so it must match the provider's
     * registered authority.
     */
    static final String AUTHORITY = "com.ralnovex.vinayakapps.fileprovider";

    // One method: FileProvider caches its roots per authority across tests.
    @Test
    public void sharesTextAloneOrWithAFileInTheProvidersPaths() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeShare share = new NativeShare();

        share.shareData("Play with me", "My score", "", "", AUTHORITY, activity);
        // getNextStartedActivity removes the intent it returns, so each later call reads the next
        // share.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("My score", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Play with me", send.getStringExtra(Intent.EXTRA_TEXT));

        File screenshot = new File(activity.getFilesDir(), "shot.png");
        // Asserting true confirms a new empty file now exists where the provider can map it.
        assertTrue(screenshot.createNewFile());
        share.shareData("Look", "Shot", screenshot.getPath(), "image/png", AUTHORITY, activity);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(AUTHORITY, stream.getAuthority());
        assertEquals("image/png", send.getType());
        // The read grant lets the receiving app open the content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        share.shareData("Look", "Shot", screenshot.getPath(), "", AUTHORITY, activity);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With an empty MIME type the intent falls back to text/plain, even though a file is
        // given.
        assertEquals("text/plain", send.getType());

        // Two levels above the files directory lies outside the provider's roots, so FileProvider
        // throws IllegalArgumentException.
        File outside = new File(activity.getFilesDir().getParentFile().getParentFile(), "elsewhere.png");
        assertThrows(IllegalArgumentException.class,
                () -> share.shareData("Look", "Shot", outside.getPath(), "image/png", AUTHORITY, activity));
    }
}
