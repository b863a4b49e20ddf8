/*
 * Robolectric tests drive the ViewImage activity only through its visible buttons, against an 8x8
 * PNG written to external storage before each test. open starts the activity with a file path in
 * the "img" extra, press clicks the single view showing a given string resource, and share checks
 * the chooser such a click starts and returns the wrapped ACTION_SEND. The tests check the loaded
 * drawable, finishing on back, the stream URIs and target package of each share, and copying into
 * the Downloads directory with its media-scan broadcast and toasts.
 */
package br.com.gartevex.whatssemcontatowhatsdiretodirectchatforwhats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewImageTest {

    private File image;

    @Before
    public void writeImage() throws Exception {
        image = new File(Environment.getExternalStorageDirectory(), "status.png");
        // Only a decodable PNG is needed; its pixels matter only for the byte-for-byte copy check
        // at the end.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", image);
    }

    private ViewImage open(File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewImage.class);
        // setup() runs the activity through create, start and resume, so its layout and buttons
        // exist before any click.
        return Robolectric.buildActivity(ViewImage.class, intent.putExtra("img", file.getPath()))
                .setup().get();
    }

    /** Clicks the layout's button with that word. */
    private static void press(ViewImage activity, int word) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(
                found, activity.getString(word), View.FIND_VIEWS_WITH_TEXT);
        // Exactly one match is required, so a missing or repeated label fails here rather than
        // clicking the wrong view.
        assertEquals(1, found.size());
        found.get(0).performClick();
    }

    /** Clicks a share button; returns the ACTION_SEND in the chooser it starts. */
    private static Intent share(ViewImage activity, int word, String title) {
        press(activity, word);
        // getNextStartedActivity removes the intent it returns, so each share call sees only the
        // intent started by its own click.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The receiving app can read the content URI only with this grant.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return send;
    }

    @Test
    public void showsTheImage() throws Exception {
        ViewImage activity = open(image);
        // Polls for up to 100 x 50 ms, about 5 seconds, idling the main looper so work posted back
        // to it can set the drawable.
        for (int i = 0; i < 100 && activity.imageView.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(activity.imageView.getDrawable());
    }

    @Test
    public void backFinishes() {
        ViewImage activity = open(image);
        press(activity, R.string.textoVoltar);
        assertTrue(activity.isFinishing());
    }

    /**
     * NATIVE graphics mode decodes bitmaps for real, which the copy button needs both to succeed
     * and to fail on the one-byte file below.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharesAndRepostsTheFile() throws Exception {
        ViewImage activity = open(image);
        String title = activity.getString(R.string.textoCompartilharImagem);
        Uri fileUri = Uri.parse("content://" + activity.getPackageName() + ".provider/external/status.png");

        Intent send = share(activity, R.string.textoCompartilhar, title);
        assertEquals(fileUri, send.getParcelableExtra(Intent.EXTRA_STREAM));

        send = share(activity, R.string.textoEnviarCopia, "Share image via...");
        Uri copy = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(copy.toString(), copy.toString().startsWith("content://media/"));

        send = share(activity, R.string.textoRepostar, title);
        assertEquals(fileUri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("com.whatsapp", send.getPackage());

        // A single zero byte is no longer a valid image, so the copy attempt must end in the
        // failure toast.
        Files.write(image.toPath(), new byte[1]);
        press(activity, R.string.textoEnviarCopia);
        assertEquals(activity.getString(R.string.textoFalhaSalvar), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savesACopyToDownloadsOrTellsOfTheMissingFile() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        ViewImage missing = open(new File(image.getParent(), "missing.png"));
        press(missing, R.string.textoSalvar);
        // Nothing may reach Downloads when the source file does not exist.
        assertEquals(0, downloads.list().length);
        assertEquals(missing.getString(R.string.textoFalhaSalvar), ShadowToast.getTextOfLatestToast());

        ViewImage activity = open(image);
        press(activity, R.string.textoSalvar);
        // Matches names such as status123.png but not status.png.
        File[] saved = downloads.listFiles((dir, name) -> name.matches("status\\d+\\.png"));
        assertEquals(1, saved.length);
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(saved[0].toPath()));
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // Only the latest broadcast is checked, so earlier ones do not affect the test.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
        assertEquals(activity.getString(R.string.textoSalvarImagem), ShadowToast.getTextOfLatestToast());
    }
}
