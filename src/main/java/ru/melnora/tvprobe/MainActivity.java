/*
 * The launcher screen. A WebView shows the site, and its client answers the poster requests that
 * PosterImageClient handles from PosterDiskCache. A video the site links to opens in the player
 * laid over the site: a VideoView and a row of PlaybackControlButtons. After each change of open,
 * playing or error state, refresh sets the toggle's icon and feeds PictureInPictureController.
 * Account analytics and the controller follow the activity's lifecycle.
 */
package ru.melnora.tvprobe;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Acts as the listener for PictureInPictureController, which calls back through onAction and
 * onPresentationChanged.
 */
public final class MainActivity extends Activity implements PictureInPictureController.Listener {
    private final AccountAnalytics analytics = new AccountAnalytics();
    /**
     * Set once from the leanback feature. It picks the control sizes and is passed to every
     * PlaybackControlButton and to the picture-in-picture controller.
     */
    private boolean television;
    private PosterDiskCache posters;
    private FrameLayout player;
    private VideoView video;
    private LinearLayout controls;
    private PlaybackControlButton toggle;
    private PictureInPictureController pip;
    /**
     * Stays null until a video link is opened. The retry, reload and picture-in-picture actions
     * call open with this value.
     */
    private Uri current;
    private boolean playing;
    /**
     * Cleared by open and by back. While it is set, the toggle shows RETRY and a press reopens
     * current instead of playing or pausing.
     */
    private boolean error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        television = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        posters = new PosterDiskCache(new File(getCacheDir(), "posters"));

        WebView site = new WebView(this);
        site.getSettings().setJavaScriptEnabled(true);
        site.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (!PosterImageClient.handles(request.getMethod(), url)) return null;
                PosterImageClient.Result result;
                try {
                    // The loader lambda runs only when the disk cache has no usable copy. A second
                    // request for the same poster is answered from disk, even after the file it
                    // came from has been deleted.
                    result = posters.get(url, () -> PosterImageClient.get(url));
                } catch (IOException failed) {
                    // A failed fetch still answers the page, with status 502 and an empty body, so
                    // the WebView gets no partial data.
                    result = new PosterImageClient.Result(502, "image/jpeg", new byte[0]);
                }
                // The reason phrase is derived from the status alone. Only 200 gets OK; a
                // passed-on 404, for example, is sent as Error.
                return new WebResourceResponse(result.mime, null, result.status,
                        result.status == 200 ? "OK" : "Error", null, new ByteArrayInputStream(result.body));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri link = Uri.parse(url);
                String path = link.getPath();
                // The type is guessed from the path's file name only. For example, /films/1.mp4
                // gives video/mp4 and opens the player, while /films/1 gives null and the WebView
                // keeps the navigation. An opaque link such as mailto has no path and is also left
                // to the WebView.
                String type = path == null ? null : URLConnection.guessContentTypeFromName(path);
                if (type == null || !type.startsWith("video/")) return false;
                open(link);
                return true;
            }
        });
        site.loadUrl("https://streaming.example/");

        player = new FrameLayout(this);
        player.setBackgroundColor(Color.BLACK);
        // The player starts hidden. onBackPressed and refresh use this visibility to tell whether
        // a video is open.
        player.setVisibility(View.GONE);
        video = new VideoView(this);
        // Returning true keeps the system's error dialog away; the toggle offers a retry instead.
        video.setOnErrorListener((media, what, extra) -> {
            playing = false;
            error = true;
            refresh();
            return true;
        });
        // At the end of a video, pause keeps playing false, so the toggle offers PLAY again.
        video.setOnCompletionListener(media -> pause());
        player.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        pip = new PictureInPictureController(this, video, television, this);

        controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER);
        // toggle is assigned before any addControl call, because addControl compares each button
        // against it to choose the wider size.
        toggle = new PlaybackControlButton(this, PlaybackControlButton.Icon.PLAY, television, true);
        addControl(new PlaybackControlButton(this, PlaybackControlButton.Icon.REWIND, television, false),
                () -> video.seekTo(Math.max(0, video.getCurrentPosition() - 10_000)));
        addControl(toggle, () -> {
            // After a playback error the same toggle becomes a retry, which reloads the current
            // URI through open.
            if (error) open(current);
            else if (playing) pause();
            else play();
        });
        addControl(new PlaybackControlButton(this, PlaybackControlButton.Icon.FORWARD, television, false),
                () -> video.seekTo(video.getCurrentPosition() + 10_000));
        addControl(new PlaybackControlButton(this, PlaybackControlButton.Icon.RELOAD, television, false),
                () -> open(current));
        // Without support the PiP button is never added, so the row has four controls.
        if (pip.isSupported()) {
            addControl(new PlaybackControlButton(this, PlaybackControlButton.Icon.PIP, television, false), pip::enter);
        }
        player.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        FrameLayout root = new FrameLayout(this);
        root.addView(site);
        root.addView(player);
        setContentView(root);
    }

    /**
     * Each control gets room for what onDraw draws: its circle with the focus ring, and the caption
     * below it.
     */
    private void addControl(PlaybackControlButton button, Runnable action) {
        float density = getResources().getDisplayMetrics().density;
        // Sizes are in dp and scaled by density. At density 2.0 on a phone, the toggle is 144 by
        // 168 px and the other controls are 120 by 168 px.
        int width = button == toggle ? (television ? 80 : 72) : (television ? 64 : 60);
        button.setOnClickListener(view -> action.run());
        controls.addView(button, new LinearLayout.LayoutParams(Math.round(density * width),
                Math.round(density * (television ? 96 : 84))));
    }

    private void open(Uri uri) {
        current = uri;
        // The error flag is cleared before play, so the refresh inside play already shows PAUSE
        // rather than RETRY.
        error = false;
        player.setVisibility(View.VISIBLE);
        video.setVideoURI(uri);
        play();
    }

    private void play() {
        video.start();
        playing = true;
        refresh();
    }

    private void pause() {
        video.pause();
        playing = false;
        refresh();
    }

    private void refresh() {
        toggle.setIcon(error ? PlaybackControlButton.Icon.RETRY
                : playing ? PlaybackControlButton.Icon.PAUSE : PlaybackControlButton.Icon.PLAY);
        // The controller receives the open, playing and error state after every change, so it can
        // keep its own actions in step.
        pip.update(player.getVisibility() == View.VISIBLE, playing, error);
    }

    @Override
    public void onBackPressed() {
        // Back acts only as a close for the player while it is shown; otherwise the activity
        // handles it as usual.
        if (player.getVisibility() != View.VISIBLE) {
            super.onBackPressed();
            return;
        }
        // The URI in current is kept, but the view is hidden and both flags are reset, so the next
        // refresh reports the player as closed.
        video.stopPlayback();
        player.setVisibility(View.GONE);
        playing = false;
        error = false;
        refresh();
    }

    @Override
    public void onAction(String action) {
        // Any action other than play or pause reopens current, for example a retry sent from the
        // picture-in-picture window.
        if (action.equals("play")) play();
        else if (action.equals("pause")) pause();
        else open(current);
    }

    @Override
    public void onPresentationChanged(boolean pictureInPicture) {
        // The on-screen controls are hidden while in picture-in-picture and shown again when the
        // window returns to full size.
        controls.setVisibility(pictureInPicture ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        analytics.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        analytics.pause();
        // Playback stops on pause unless the controller reports that it keeps playback alive or
        // may enter picture-in-picture automatically.
        if (!pip.keepsPlaybackAlive() && !pip.mayAutoEnterOnPause()) pause();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        pip.onUserLeaveHint();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean active, Configuration newConfig) {
        super.onPictureInPictureModeChanged(active, newConfig);
        pip.modeChanged(active);
    }

    @Override
    protected void onDestroy() {
        // Analytics and the controller are closed before super.onDestroy.
        analytics.close();
        pip.close();
        super.onDestroy();
    }
}
