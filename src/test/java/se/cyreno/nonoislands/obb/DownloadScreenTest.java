/*
 * Drives DownloaderActivity while it is bound to OBBDownloaderService, and checks what its screen
 * shows for each state and what its buttons send. Setup maps the activity's bind intent to the
 * service's binder and then starts the activity. The activity's client stub then connects, and the
 * service reports its state back through Messengers posted to the main looper, which idle()
 * delivers. The service fails every request to continue as unlicensed, so that is where each one
 * ends.
 */
package se.cyreno.nonoislands.obb;

import static com.google.android.vending.expansion.downloader.IDownloaderClient.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.cyreno.nonoislands.MainActivity;
import se.cyreno.nonoislands.R;

@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest {
    private DownloaderActivity activity;

    @Before
    public void bindTheServiceToTheScreen() {
        Application app = RuntimeEnvironment.getApplication();
        OBBDownloaderService service = Robolectric.setupService(OBBDownloaderService.class);
        // Without this mapping, the activity's bindService would never receive the service's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, OBBDownloaderService.class),
                new ComponentName(app, OBBDownloaderService.class), service.onBind(null));
        activity = Robolectric.buildActivity(DownloaderActivity.class).create().start().get();
        // Drains any activity started so far, so the later check after STATE_COMPLETED sees only
        // the one that state starts.
        shadowOf(activity).getNextStartedActivity();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void press(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void screenFollowsTheServiceUntilItEndsUnlicensed() {
        assertEquals("Waiting for the download to start", text(R.id.textViewStatus));
        // Pausing sends a pause request, and the service answers STATE_PAUSED_BY_REQUEST, which
        // the screen shows with a Resume button.
        press(R.id.pauseButton);
        assertEquals("Download paused", text(R.id.textViewStatus));
        assertEquals("Resume", text(R.id.pauseButton));

        // 81827530 is half of 163655060, so the bar reads 500. 3723000 ms is 1 h 2 min 3 s, and a
        // speed of 512.7 kB/s is shown truncated to 512.
        activity.onDownloadProgress(new DownloadProgressInfo(163655060L, 81827530L, 3723000L, 512.7f));
        assertEquals(500, ((ProgressBar) activity.findViewById(R.id.downloadProgressBar)).getProgress());
        assertEquals("Time left: 1:02:03 Speed: 512 kB/s", text(R.id.downloadInfo));

        // Resuming on a mobile network without the cellular flag leaves the download waiting for
        // permission, so the cellular prompt appears.
        press(R.id.pauseButton);
        assertEquals("Download paused: allow mobile data to go on", text(R.id.textViewStatus));
        assertEquals(View.VISIBLE, visibility(R.id.cellView));
        // Allowing mobile data sets the flag and continues, which ends at the licence refusal.
        // That failed state hides both the pause view and the cellular view.
        press(R.id.resumeCellButton);
        assertEquals("Download failed: this app is not licensed", text(R.id.textViewStatus));
        assertEquals(View.GONE, visibility(R.id.pauseView));
        assertEquals(View.GONE, visibility(R.id.cellView));

        activity.onDownloadStateChanged(STATE_COMPLETED);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pauseButtonSendsWhatItSaysAfterTheServiceChangedState() {
        // The pause button acts on the service's latest state. After a roaming pause it continues,
        // and the mobile network asks for permission again. While downloading, it pauses.
        activity.onDownloadStateChanged(STATE_PAUSED_ROAMING);
        press(R.id.pauseButton);
        assertEquals("Download paused: allow mobile data to go on", text(R.id.textViewStatus));
        activity.onDownloadStateChanged(STATE_DOWNLOADING);
        press(R.id.pauseButton);
        assertEquals("Download paused", text(R.id.textViewStatus));
    }

    @Test
    public void pressBeforeTheServiceConnectsIsIgnored() {
        // Created but not started, so no service has connected and the press changes nothing.
        activity = Robolectric.buildActivity(DownloaderActivity.class).create().get();
        press(R.id.pauseButton);
        assertEquals("Pause", text(R.id.pauseButton));
    }

    @Test
    public void eachStateShowsItsViews() {
        // state, dashboard, cellular prompt, pause button's text, indeterminate bar
        Object[][] expected = {
                {STATE_IDLE, View.VISIBLE, View.GONE, "Pause", true},
                {STATE_DOWNLOADING, View.VISIBLE, View.GONE, "Pause", false},
                {STATE_PAUSED_SDCARD_UNAVAILABLE, View.VISIBLE, View.GONE, "Resume", false},
                {99, View.VISIBLE, View.GONE, "Resume", true}};
        // 99 is no known state: it shows Unknown state with a Resume button and an indeterminate
        // bar.
        for (Object[] row : expected) {
            activity.onDownloadStateChanged((Integer) row[0]);
            assertEquals(row[1], visibility(R.id.pauseView));
            assertEquals(row[2], visibility(R.id.cellView));
            assertEquals(row[3], text(R.id.pauseButton));
            assertEquals(row[4], ((ProgressBar) activity.findViewById(R.id.downloadProgressBar)).isIndeterminate());
        }
        assertEquals("Unknown state", text(R.id.textViewStatus));
    }
}
