package air.net.hkedcity.apps.edbookshelf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.net.hkedcity.apps.edbookshelf.R;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Read-along in the stand-in's book 101: its first chapter has a media overlay (two pars, one
 * second each, on a two-second WAV). The page script's calls are made through the reader's
 * interface as reflowableLayout.js makes them; the player is Robolectric's shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class ReflowableReadAlongTest {
    final ReflowableLayoutActivityTest base = new ReflowableLayoutActivityTest();

    @BeforeClass
    public static void startServer() throws Exception {
        ReflowableLayoutActivityTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        ReflowableLayoutActivityTest.stopServer();
    }

    @Before
    public void setUp() throws Exception {
        base.setUp();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    MediaPlayer player() {
        return ReflectionHelpers.getField(base.reader, "mediaPlayer");
    }

    DataSource source(String path) {
        return DataSource.toDataSource(base.app, Uri.parse(path));
    }

    boolean stepPending() {
        return base.reader.uiHandler.hasCallbacks(base.reader.scrollRunnable);
    }

    void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsEachParsClipPausesContinuesAndCompletesTheChapter() throws Exception {
        shadowOf((ConnectivityManager) base.app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        base.open();
        base.show("Chapter 1. Seeds", 2);
        ReflowableLayoutActivity.JSInterface js = base.js;
        // the chapter has an overlay: the reader puts the read-along script in and readies the button
        View play = base.reader.findViewById(R.id.txtplay);
        assertEquals("play", play.getTag());

        // the injected script reads the chapter's pars and shows the button
        JSONArray pars = new JSONArray(js.onready());
        assertEquals(2, pars.length());
        JSONObject first = pars.getJSONObject(0), second = pars.getJSONObject(1);
        assertEquals("s1", first.getString("srcId"));
        assertTrue(first.getString("src").endsWith("/OEBPS/audio/ch1.wav") && new File(first.getString("src")).isFile());
        js.setPlayVisible(true);
        base.idle();
        assertEquals(View.VISIBLE, play.getVisibility());

        // play asks the page for the par on this page; the page hands the first clip to the player
        base.click(R.id.txtplay);
        assertEquals("javascript:(function(){   PlayAudio(0,'');})()", base.page.getLastLoadedUrl());
        String wav = first.getString("src");
        js.mediaPath(wav, first.getString("start"), first.getString("end"));
        MediaPlayer mp = player();
        assertEquals(source(wav), shadowOf(mp).getDataSource());
        assertTrue(mp.isPlaying());
        assertEquals(0, mp.getCurrentPosition());
        assertEquals(1000, ReflowableLayoutActivity.mediaEndMs);

        // at the clip's end the page is asked for the next par, which plays on in the same file
        advance(999);
        assertTrue(stepPending());
        advance(1);
        assertEquals("javascript:(function(){highLightNext(0);})()", base.page.getLastLoadedUrl());
        js.mediaPath(wav, second.getString("start"), second.getString("end"));
        assertSame(mp, player());
        assertEquals(2000, ReflowableLayoutActivity.mediaEndMs);

        // pause holds the clip and the next step; continue plays out the rest of the clip
        advance(400);
        base.reader.findViewById(R.id.txtplay).performClick();
        assertEquals("continue", play.getTag());
        assertFalse(mp.isPlaying());
        assertFalse(stepPending());
        int at = mp.getCurrentPosition();
        advance(2000);
        assertEquals(at, mp.getCurrentPosition());
        base.reader.findViewById(R.id.txtplay).performClick();
        assertEquals("pause", play.getTag());
        assertTrue(mp.isPlaying());
        assertTrue(stepPending());
        advance(2000 - mp.getCurrentPosition());
        assertFalse(stepPending());
        assertEquals("javascript:(function(){highLightNext(0);})()", base.page.getLastLoadedUrl());

        // a par whose audio is another file plays that file
        String other = new File(new File(wav).getParentFile(), "ch1b.wav").getPath();
        js.mediaPath(other, "0.5", "1.5");
        advance(0);
        MediaPlayer next = player();
        assertNotSame(mp, next);
        assertEquals(source(other), shadowOf(next).getDataSource());
        assertTrue(next.isPlaying());
        assertEquals(500, next.getCurrentPosition());

        // past the last par the chapter is completed: the audio stops, the page turns and the
        // reader asks the new page to play on
        js.chapterCompleted();
        base.idle();
        assertNull(player());
        assertEquals(2, ReflowableLayoutActivity.pageInFile);
        assertEquals("pause", play.getTag());
    }

    @Test
    public void skipsAParWithoutAudioAndStopsWhenAClipsAudioCannotOpen() throws Exception {
        shadowOf((ConnectivityManager) base.app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        base.open();
        base.show("Chapter 1. Seeds", 2);
        // a par with text alone leads the overlay: the pars after it are still read
        Path smil = new File(base.page.getLastLoadDataWithBaseURL().baseUrl.substring("file://".length()), "ch1.smil").toPath();
        String xml = new String(Files.readAllBytes(smil), StandardCharsets.UTF_8);
        Files.write(smil, xml.replace("<par id=\"par1\">", "<par id=\"par0\"><text src=\"ch1.xhtml#s0\"/></par><par id=\"par1\">")
                .getBytes(StandardCharsets.UTF_8));
        JSONArray pars = new JSONArray(base.js.onready());
        assertEquals(2, pars.length());
        assertEquals("s1", pars.getJSONObject(0).getString("srcId"));

        // the page hands over a clip whose audio cannot be opened: the read-along stops
        base.js.setPlayVisible(true);
        base.click(R.id.txtplay);
        String missing = new File(smil.getParent().toFile(), "audio/missing.wav").getPath();
        ShadowMediaPlayer.addException(source(missing), new IOException("no such file"));
        base.js.mediaPath(missing, "0", "1");
        assertNull(player());
        assertFalse(stepPending());
        assertEquals("play", base.reader.findViewById(R.id.txtplay).getTag());
    }
}
