/*
 * Manages picture-in-picture for a video view. The host feeds eligibility, playing and error state
 * through update. The controller turns that state into window parameters with one remote action.
 * It listens for the broadcasts those actions send and forwards them to the listener. Entry
 * happens either by hand through enter, or automatically: through params on API 31 and up, or
 * through onUserLeaveHint below that. The entering flag bridges the gap between the request and
 * the system's mode callback, which the host reports through modeChanged. close must be called to
 * unregister the receiver, but only when the controller is supported.
 */
package ru.melnora.tvprobe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Rational;
import android.view.View;
import android.widget.Toast;

import java.util.Collections;

final class PictureInPictureController {
    interface Listener {
        void onAction(String action);
        void onPresentationChanged(boolean pictureInPicture);
    }

    private final Activity activity;
    private final View video;
    private final boolean supported;
    private final Listener listener;
    private boolean eligible;
    private boolean playing;
    private boolean error;
    private boolean entering;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // The state is checked again on receipt, so a broadcast from an older action is
            // ignored when it no longer fits. For example, a play broadcast arriving while the
            // video is already playing does nothing.
            if (!isActive() || !eligible) return;
            String action = intent.getAction();
            if (actionName("play").equals(action) && !playing && !error) listener.onAction("play");
            else if (actionName("pause").equals(action) && playing) listener.onAction("pause");
            else if (actionName("retry").equals(action) && error) listener.onAction("retry");
        }
    };

    PictureInPictureController(Activity activity, View video, boolean tv, Listener listener) {
        this.activity = activity;
        this.video = video;
        this.listener = listener;
        // TV devices, releases before API 26 and devices without the system feature all disable
        // every other method through this flag.
        supported = !tv && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        if (supported) {
            IntentFilter filter = new IntentFilter();
            for (String action : new String[] {"play", "pause", "retry"}) filter.addAction(actionName(action));
            // Broadcasts are accepted only from senders holding the app's own control permission.
            String internalPermission = activity.getPackageName() + ".permission.PIP_CONTROL";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33, the receiver must declare its export state; it is registered as not
                // exported, in addition to requiring the permission.
                activity.registerReceiver(receiver, filter, internalPermission, null, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(receiver, filter, internalPermission, null);
            }
        }
    }

    boolean isSupported() { return supported; }
    boolean isActive() { return supported && activity.isInPictureInPictureMode(); }

    /**
     * This stays true during the transition, before the system reports the mode, so the host does
     * not stop playback in that gap.
     */
    boolean keepsPlaybackAlive() { return supported && (entering || isActive()); }

    boolean canEnter() { return supported && eligible && !error && !entering && !isActive(); }
    boolean shouldAutoEnter() { return supported && eligible && playing && !error; }
    /**
     * On API 31 and up, the system enters by itself through setAutoEnterEnabled, so the host only
     * asks whether that will happen.
     */
    boolean mayAutoEnterOnPause() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && shouldAutoEnter(); }
    /**
     * Below API 31, automatic entry is done here, with failures left silent and no dialog shown.
     */
    void onUserLeaveHint() { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && shouldAutoEnter()) enter(false); }

    private String actionName(String action) { return activity.getPackageName() + ".PIP_" + action; }

    void update(boolean eligible, boolean playing, boolean error) {
        this.eligible = eligible;
        this.playing = playing;
        this.error = error;
        // The params are refreshed on every state change so the action and the auto-enter flag
        // follow playback; errors from the system call are swallowed, which leaves the previous
        // params in place.
        if (supported && !activity.isFinishing()) {
            try {
                activity.setPictureInPictureParams(parameters());
            } catch (IllegalStateException | IllegalArgumentException ignored) {
            }
        }
    }

    private PictureInPictureParams parameters() {
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(16, 9));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setSeamlessResizeEnabled(true)
                    .setAutoEnterEnabled(shouldAutoEnter());
        }
        Rect source = new Rect();
        // The hint is the largest 16:9 rectangle centred in the visible video. For example, a
        // 1920x1200 view gives width min(1920, 2133) = 1920 and height 1080, offset 60 px down.
        if (video.getGlobalVisibleRect(source) && source.width() > 0 && source.height() > 0) {
            int width = Math.min(source.width(), source.height() * 16 / 9);
            int height = width * 9 / 16;
            int x = source.centerX() - width / 2;
            int y = source.centerY() - height / 2;
            builder.setSourceRectHint(new Rect(x, y, x + width, y + height));
        }
        if (eligible) {
            // Playing wins over error: a playing video always shows pause, and a stopped one shows
            // retry only on error, otherwise play. Every case except pause uses the play icon.
            String action = playing ? "pause" : error ? "retry" : "play";
            String title = playing ? "Пауза"
                    : error ? "Повторить воспроизведение" : "Продолжить просмотр";
            int icon = playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
            // Setting the package limits the broadcast to this app, where the receiver's filter
            // matches the same package-scoped action name.
            Intent intent = new Intent(actionName(action)).setPackage(activity.getPackageName());
            PendingIntent pending = PendingIntent.getBroadcast(activity, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setActions(Collections.singletonList(new RemoteAction(
                    Icon.createWithResource(activity, icon), title, title, pending)));
        } else {
            builder.setActions(Collections.emptyList());
        }
        return builder.build();
    }

    void enter() { enter(true); }
    private void enter(boolean explainFailure) {
        if (!canEnter()) return;
        PictureInPictureParams params = parameters();
        // The listener is told before the request so the host can switch its layout first. Both
        // the flag and the presentation are rolled back if the system refuses or throws.
        entering = true;
        listener.onPresentationChanged(true);
        boolean entered = false;
        try {
            entered = activity.enterPictureInPictureMode(params);
        } catch (IllegalStateException | IllegalArgumentException | SecurityException ignored) {
        }
        if (!entered) {
            entering = false;
            listener.onPresentationChanged(false);
            if (!explainFailure) return;
            new AlertDialog.Builder(activity).setTitle("Картинка в картинке")
                    .setMessage("Не удалось открыть маленькое окно. Проверьте разрешение «Картинка в картинке» для Кинозал.")
                    .setPositiveButton("Настройки", (dialog, which) -> {
                        try {
                            activity.startActivity(new Intent(Settings.ACTION_PICTURE_IN_PICTURE_SETTINGS,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (ActivityNotFoundException first) {
                            try {
                                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + activity.getPackageName())));
                            } catch (ActivityNotFoundException ignored) {
                                Toast.makeText(activity,
                                        "Настройка недоступна на этом устройстве.",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .setNegativeButton("Отмена", null).show();
        }
    }

    void modeChanged(boolean active) {
        // The system's mode callback ends the transition, whichever way it went.
        entering = false;
        listener.onPresentationChanged(active);
    }

    void close() {
        if (supported) activity.unregisterReceiver(receiver);
    }
}
