/*
 * Dashboard row for one recording. getView fills a recycled or newly inflated row with progress,
 * thumbnails, name, relative time plus duration, and status text. shortClick picks one action from
 * the recording's state: a finished recording opens its session URL in a viewer, a draft opens the
 * preview screen class taken from global state, and a recoverable error re-enqueues the recording
 * on the processor given to the constructor. In any other state, shortClick does nothing.
 * longClick opens the status screen, or the debug screen when both conditions in its check hold.
 */
package io.lookback.sdk.ui.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.format.DateUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.lookback.sdk.R;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.experience.FileType;
import io.lookback.sdk.experience.PreviewState;
import io.lookback.sdk.experience.ProcessingState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.upload.RecordingProcessor;
import io.lookback.sdk.util.Android;

import java.io.File;

public class RecordingItem implements Item {
    private final Activity activity;
    private final Recording recording;
    private RecordingProcessor processor;

    public RecordingItem(final Recording recording, final Activity activity, final RecordingProcessor processor) {
        this.recording = recording;
        this.activity = activity;
        this.processor = processor;
    }

    private CharSequence formatTime(final Recording recording) {
        final long recordingTime = recording.getRecordingTime();
        // -1 means no recording time, so the relative part is empty and the info line starts with
        // the separator, for example ", 01:05".
        if (recordingTime == -1) {
            return "";
        }

        final long now = System.currentTimeMillis();
        // A minimum resolution of 0 lets the text use units as small as seconds, such as "30
        // seconds ago".
        return DateUtils.getRelativeTimeSpanString(recordingTime, now, 0);
    }

    private void setBitmap(final ImageView img, final File file) {
        // Visibility is set in both branches because rows are recycled. A missing file uses GONE,
        // so the layout closes the gap the image would take.
        if (file.exists()) {
            img.setVisibility(View.VISIBLE);
            img.setImageBitmap(BitmapFactory.decodeFile(file.toString()));
        } else {
            img.setVisibility(View.GONE);
        }
    }

    @Override
    public View getView(final View convertView, final ViewGroup parent) {
        final View view;
        if (convertView == null) {
            view = activity.getLayoutInflater().inflate(R.layout.lookback_recording_list_item, parent, false);
        } else {
            view = convertView;
        }

        if (recording != null) {
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.lookback_progress);
            final ImageView screenThumbnail = (ImageView) view.findViewById(R.id.lookback_screenThumbnail);
            final ImageView cameraThumbnail = (ImageView) view.findViewById(R.id.lookback_cameraThumbnail);
            final TextView name = (TextView) view.findViewById(R.id.lookback_recordingName);
            final TextView time = (TextView) view.findViewById(R.id.lookback_recordingInfo);
            final TextView state = (TextView) view.findViewById(R.id.lookback_recordingState);

            // The bar shows only while processing is not DONE and the preview is ACCEPTED; a DRAFT
            // recording, for example, shows no bar.
            if (recording.getProcessingState() == ProcessingState.DONE || recording.getPreviewState() != PreviewState.ACCEPTED) {
                progressBar.setVisibility(View.GONE);
            } else {
                // A recycled row may have had its progress bar hidden
                progressBar.setVisibility(View.VISIBLE);
                final float progress = recording.getProgress();
                // The fraction is scaled to a percentage and truncated, so 0.427 becomes 42.
                progressBar.setProgress((int) (progress * 100f));
            }

            setBitmap(screenThumbnail, recording.getFile(FileType.SCREEN_THUMBNAIL));
            setBitmap(cameraThumbnail, recording.getFile(FileType.CAMERA_THUMBNAIL));

            name.setText(recording.getSessionData().sessionName);
            // formatElapsedTime reads its argument as seconds, so a duration of 65 shows as
            // "01:05".
            time.setText(formatTime(recording) + ", " + DateUtils.formatElapsedTime(recording.getRecordingDuration()));
            // Lets long status text scroll inside its TextView instead of being cut off.
            state.setMovementMethod(new ScrollingMovementMethod());
            state.setText(recording.getStatus());
        }
        return view;
    }

    @Override
    public int getViewType() {
        return 0;
    }

    public void longClick() {
        // Normally this opens the status of this recording. With a fatal error in awesome mode
        // it opens the debug screen of this recording instead.
        if (!recording.hasFatalError() || !Android.isAwesomeMode(activity)) {
            RecordingStatusActivity.show(activity, recording.getId());
        } else {
            DebugRecordingActivity.show(activity, recording.getId());
        }
    }

    public void shortClick() {
        // The checks run in order, so DONE wins over DRAFT, and DRAFT wins over a recoverable
        // error.
        if (recording.getProcessingState() == ProcessingState.DONE) {
            final String url = recording.getSessionData().sessionUrl;
            // A null URL, or one that does not match the web URL pattern, makes the click do
            // nothing.
            if (url != null && Patterns.WEB_URL.matcher(url).matches()) {
                final Intent showSession = new Intent(Intent.ACTION_VIEW);
                showSession.setData(Uri.parse(url));
                activity.startActivity(showSession);
            }
        } else if (recording.getPreviewState() == PreviewState.DRAFT) {
            final Class<?> previewScreen = GlobalState.globalState().activityFor().previewScreen;
            final Intent openPreview = new Intent(activity, previewScreen);
            openPreview.putExtra("io.lookback.awesome.ui.PreviewActivity.experienceId", recording.getId());
            openPreview.putExtra("io.lookback.awesome.ui.PreviewActivity.redirect", true);
            activity.startActivity(openPreview);

        } else if (recording.hasRecoverableError()) {
            // Uses the processor passed to the constructor, not the one from global state.
            processor.enqueue(recording);
        }
    }
}
