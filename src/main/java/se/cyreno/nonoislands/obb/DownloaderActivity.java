/*
 * Decides at startup whether the game can run, and otherwise downloads its expansion files while
 * showing progress. onCreate builds a client stub tied to OBBDownloaderService, wires the views
 * and two buttons, then calls OBBSetup.expansionFilesDelivered: if the files are present it
 * launches MainActivity, otherwise it asks the marshaller to start the download service. The stub
 * is connected in onStart and disconnected in onStop, and once connected the service proxy arrives
 * in onServiceConnected; the buttons need that proxy before they can send requests. State
 * callbacks set the status text, progress mode, button label and which panel is visible, and
 * completion launches the game.
 */
package se.cyreno.nonoislands.obb;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import se.cyreno.Utils;
import se.cyreno.nonoislands.MainActivity;
import se.cyreno.nonoislands.R;

public class DownloaderActivity extends Activity implements IDownloaderClient {
    private static final String TAG = "DownloaderActivity";

    // ---------------------------------------------------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------------------------------------------------
    private IDownloaderService mRemoteService = null;
    private IStub mDownloaderClientStub = null;
    private ProgressBar progress = null;
    private TextView status = null;
    private TextView downloadInfo = null;
    private Button pauseButton = null;
    private LinearLayout mCellMessage = null;
    private LinearLayout mDashboard = null;
    private Button resumeCell = null;
    private boolean paused = false;

    /**
     * Helpers maps the service state code to a string resource ID, which setText looks up.
     */
    private void setState(int state) {
        status.setText(Helpers.getDownloaderStringResourceIDFromState(state));
    }

    /**
     * finish() closes this screen after starting the game, so Back from the game does not return
     * to the downloader.
     */
    private void launchGame() {
        Intent gameIntent = new Intent(this, MainActivity.class);
        gameIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(gameIntent);
        finish();
    }

    private void setButtonPausedState(boolean paused) {
        // The button names the action available next, so it reads "resume" while paused. The
        // field follows it, so a press sends what the button says.
        this.paused = paused;
        int stringResourceID = paused ? R.string.text_button_resume : R.string.text_button_pause;
        pauseButton.setText(stringResourceID);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // OVERRIDES
    // ---------------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stub exists from here on, so the null checks in onStart and onStop only guard
        // against a failed creation.
        this.mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, OBBDownloaderService.class);

        setContentView(R.layout.downloader_activity);
        int orientation = Utils.selectOrientation(this);
        setRequestedOrientation(orientation);

        progress = findViewById(R.id.downloadProgressBar);
        // Starts empty; the first onDownloadProgress callback sets the real maximum and value.
        progress.setProgress(0);
        status = findViewById(R.id.textViewStatus);
        downloadInfo = findViewById(R.id.downloadInfo);
        pauseButton = findViewById(R.id.pauseButton);
        resumeCell = findViewById(R.id.resumeCellButton);
        mDashboard = findViewById(R.id.pauseView);
        mCellMessage = findViewById(R.id.cellView);

        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A press before onServiceConnected has set mRemoteService is ignored.
                if (mRemoteService == null) {
                    return;
                }
                if (paused) {
                    mRemoteService.requestContinueDownload();
                } else {
                    mRemoteService.requestPauseDownload();
                }
                // Flips the flag only after the request is sent. Later state callbacks set it
                // through setButtonPausedState too.
                paused = !paused;
                setButtonPausedState(paused);
            }
        });

        // Grants the service permission to use mobile data, resumes it, and swaps the cellular
        // prompt for the normal dashboard. It uses mRemoteService, which only onServiceConnected
        // sets.
        resumeCell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                mRemoteService.requestContinueDownload();
                mCellMessage.setVisibility(View.GONE);
                mDashboard.setVisibility(View.VISIBLE);
            }
        });

        // When the files are already present, the game starts and the service is never contacted.
        if(OBBSetup.expansionFilesDelivered(this)) {
            launchGame();
        } else {
            try {
                // The download service uses this intent to reopen this screen. CLEAR_TOP brings an
                // existing instance forward instead of stacking another.
                Intent launchIntent = new Intent(this, DownloaderActivity.class);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_UPDATE_CURRENT reuses an existing pending intent with request code 0 and
                // replaces its extras.
                PendingIntent pending = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Any result other than NO_DOWNLOAD_REQUIRED means the service is running, and
                // further progress arrives only through the callbacks below.
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pending, OBBDownloaderService.class);
                if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    Log.i(TAG, "NO DOWNLOAD REQUIRED");
                    // Checks the files again. If they are still missing, the failure is only
                    // logged and this screen stays open with no download running.
                    if(OBBSetup.expansionFilesDelivered(this)) {
                        launchGame();
                    } else {
                        Log.i(TAG, "WTF WHERE IS MY FILE?!?!?!?!??!!!");
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Thrown when the marshaller looks up this app's own package information.
                Log.e(TAG, "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // The proxy sends commands over the service's Messenger. onClientUpdated gives the service
        // this stub's Messenger so it can send state and progress back.
        this.mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        this.mRemoteService.onClientUpdated(this.mDownloaderClientStub.getMessenger());
    }

    @Override
    protected void onStart() {
        // Connecting in onStart and disconnecting in onStop means callbacks reach the views only
        // while the activity is visible.
        if (null != this.mDownloaderClientStub) {
            this.mDownloaderClientStub.connect(this);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (null != this.mDownloaderClientStub) {
            this.mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        Log.i(TAG, "onDownloadStateChanged: " + newState);
        setState(newState);
        // Defaults: the dashboard shows and the cellular prompt is hidden. Each case below
        // overrides only what differs.
        boolean showDashboard = true;
        boolean showCellMessage = false;
        // Local variable that shadows the field. setButtonPausedState copies it to the field.
        boolean paused;
        boolean indeterminate;
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
                showDashboard = true;
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                paused = false;
                showDashboard = true;
                indeterminate = false;
                break;
            // Failures hide the dashboard and mark the download as paused, so the button would
            // offer to resume.
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                paused = true;
                showDashboard = false;
                indeterminate = false;
                break;
            // The service needs permission to use mobile data, so the prompt with resumeCell
            // replaces the dashboard.
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                showDashboard = false;
                paused = true;
                indeterminate = false;
                showCellMessage = true;
                break;
            // Paused states keep the dashboard visible with a determinate bar, so the last
            // progress stays on screen.
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                paused = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                paused = true;
                indeterminate = false;
                break;
            // Returns early and skips the view updates, because launchGame finishes the activity.
            case IDownloaderClient.STATE_COMPLETED:
                launchGame();
                return;
            // Unknown states show a paused label over an indeterminate bar.
            default:
                paused = true;
                indeterminate = true;
                showDashboard = true;
                break;
        }
        progress.setIndeterminate(indeterminate);
        setButtonPausedState(paused);
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        // Visibility is written only when it changes.
        if (mDashboard.getVisibility() != newDashboardVisibility) {
            mDashboard.setVisibility(newDashboardVisibility);
        }
        int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        if (mCellMessage.getVisibility() != cellMessageVisibility) {
            mCellMessage.setVisibility(cellMessageVisibility);
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progressInfo) {
        // A maximum of 1000 gives steps of a tenth of a percent. For example, 40,000,000 of
        // 160,000,000 bytes gives 1000 × 40,000,000 / 160,000,000 = 250, a quarter-full bar.
        // Multiplying before dividing keeps integer division from rounding every partial value
        // down to 0.
        progress.setMax(1000);
        progress.setProgress((int) (1000 * progressInfo.mOverallProgress / progressInfo.mOverallTotal));
        // The int cast drops the fractional part of the speed.
        downloadInfo.setText("Time left: " + Helpers.getTimeRemaining(progressInfo.mTimeRemaining) +
                " Speed: " + (int) progressInfo.mCurrentSpeed + " kB/s");
    }
}
