/*
 * Drives MainActivity under Robolectric with a SiteServer that holds one poster in a temporary
 * folder. The tests reach the WebView client through its shadow, so they can feed poster requests
 * and video links straight to it. They press the player controls by their content descriptions and
 * check the VideoView's shadow state. The phone and television setups differ only in the leanback
 * feature.
 */
package ru.melnora.tvprobe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import example.site.SiteServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String POSTER = "https://image.tmdb.org/t/p/w500/poster.jpg";
    private static final String FILM = "https://streaming.example/films/1.mp4";
    /**
     * Six arbitrary bytes; the tests compare only that the same bytes come back.
     */
    private static final byte[] IMAGE = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 1, 2, 3};
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Path poster;
    private SiteServer site;
    private ActivityController<MainActivity> controller;

    @Before
    public void startSite() throws Exception {
        Path posters = folder.newFolder("posters").toPath();
        // The poster file sits at its URL's host and path under the folder handed to SiteServer.
        poster = posters.resolve("image.tmdb.org/t/p/w500/poster.jpg");
        Files.createDirectories(poster.getParent());
        Files.write(poster, IMAGE);
        site = new SiteServer(folder.newFile("accounts").toPath(), posters);
    }

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        site.close();
    }

    private MainActivity launch(boolean television) {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_LEANBACK, television);
        // Picture-in-picture is reported as available in both setups. The missing PiP button on
        // television therefore comes from the leanback flag alone.
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * A depth-first search that returns the first view of the type, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The shown control whose content description is this, or null. */
    private static View control(MainActivity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, description,
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * A minimal GET request for the given URL, not for the main frame, with no headers.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static VideoView openFilm(MainActivity activity) {
        WebView page = find(activity.getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, FILM));
        return find(activity.getWindow().getDecorView(), VideoView.class);
    }

    @Test
    public void postersComeFromTheirHostThenFromTheCache() throws Exception {
        WebView page = find(launch(false).getWindow().getDecorView(), WebView.class);
        assertEquals("https://streaming.example/", shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();

        WebResourceResponse fetched = client.shouldInterceptRequest(page, get(POSTER));
        assertEquals(200, fetched.getStatusCode());
        assertEquals("image/jpeg", fetched.getMimeType());
        assertArrayEquals(IMAGE, fetched.getData().readAllBytes());
        // With the file gone, the second identical response can only have come from the activity's
        // disk cache.
        Files.delete(poster);
        assertArrayEquals(IMAGE, client.shouldInterceptRequest(page, get(POSTER)).getData().readAllBytes());

        WebResourceResponse unreachable = client.shouldInterceptRequest(page,
                get("https://unknown.svc.cdn.yandex.net/get-kinopoisk-image/1/orig"));
        assertEquals(502, unreachable.getStatusCode());
        assertEquals(0, unreachable.getData().readAllBytes().length);
        // Null tells the WebView to load the page itself, because this URL is not a poster.
        assertNull(client.shouldInterceptRequest(page, get("https://streaming.example/catalog")));
    }

    @Test
    public void videoLinkOpensThePlayerAndTheControlsActOnIt() {
        MainActivity activity = launch(false);
        WebView page = find(activity.getWindow().getDecorView(), WebView.class);
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://streaming.example/films/1"));
        // A mailto link has no path, so no type is guessed and the WebView keeps it.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:help@streaming.example"));
        VideoView video = find(activity.getWindow().getDecorView(), VideoView.class);
        assertFalse(video.isShown());

        openFilm(activity);
        ShadowVideoView player = shadowOf(video);
        assertTrue(video.isShown());
        assertEquals(FILM, player.getVideoURIString());
        // The video starts as soon as the link is opened.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        control(activity, "Пауза").performClick();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        control(activity, "Вперёд на 10 секунд").performClick();
        // Position starts at 0, so one forward press lands at 10,000.
        assertEquals(10_000, video.getCurrentPosition());
        control(activity, "Назад на 10 секунд").performClick();
        control(activity, "Назад на 10 секунд").performClick();
        // The first rewind goes from 10,000 to 0, and the second is clamped at 0 instead of
        // reaching -10,000.
        assertEquals(0, video.getCurrentPosition());
        control(activity, "Перезапустить плеер").performClick();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        // The listener returns true to take over the error. The toggle then switches to the retry
        // icon, so the Пауза description disappears.
        assertTrue(player.getOnErrorListener().onError(null, 1, 0));
        assertNull(control(activity, "Пауза"));
        control(activity, "Повторить воспроизведение").performClick();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        // A successful retry clears the error, and the toggle shows pause again.
        assertNotNull(control(activity, "Пауза"));

        activity.onBackPressed();
        assertFalse(video.isShown());
    }

    @Test
    public void pictureInPictureEntersByItsButtonAndItsWindowPausesTheVideo() throws Exception {
        MainActivity activity = launch(false);
        VideoView video = openFilm(activity);
        // The pause control is fetched before entering picture-in-picture, because the controls
        // are hidden afterwards and control would find nothing.
        View pause = control(activity, "Пауза");
        control(activity, "Картинка в картинке").performClick();
        assertTrue(activity.isInPictureInPictureMode());
        assertFalse(pause.isShown());

        // The action name is the package name plus .PIP_pause. With FLAG_NO_CREATE, getBroadcast
        // returns only a matching PendingIntent that already exists; otherwise it gives null and
        // send fails.
        String pip = activity.getPackageName() + ".PIP_pause";
        PendingIntent action = PendingIntent.getBroadcast(activity, 0, new Intent(pip).setPackage(activity.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        action.send();
        // The broadcast is delivered only when the main looper runs.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void televisionHasNoPictureInPictureButton() {
        MainActivity activity = launch(true);
        openFilm(activity);
        assertNotNull(control(activity, "Пауза"));
        assertNull(control(activity, "Картинка в картинке"));
    }
}
