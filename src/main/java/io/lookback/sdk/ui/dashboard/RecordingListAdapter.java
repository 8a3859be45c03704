/*
 * Builds the dashboard's list rows from the recording database and serves them to a ListView.
 * refreshAllData reads all recordings, drops those whose processing state is EMPTY, sorts them
 * newest first and sorts each into the drafts, uploading or recent-uploads section. Each non-empty
 * section becomes a header row followed by its recording rows. The adapter methods hand view
 * creation to the stored items, and the click methods forward only to recording rows. The item
 * list starts empty, so nothing shows until refreshAllData has run once.
 */
package io.lookback.sdk.ui.dashboard;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import io.lookback.sdk.R;
import io.lookback.sdk.experience.PreviewState;
import io.lookback.sdk.experience.ProcessingState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.experience.RecordingDb;
import io.lookback.sdk.experience.RecordingDbException;
import io.lookback.sdk.ui.MessageDialog;
import io.lookback.sdk.upload.RecordingProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Show a list of the experiences, split up into a few different sections.
 */
public class RecordingListAdapter extends BaseAdapter {
    private final Activity activity;
    private final RecordingDb recordingDb;

    private RecordingProcessor processor;
    /**
     * Replaced as a whole by refreshAllData. Every adapter method indexes into this list, so
     * getCount, getItem and getView always agree with the last rebuild.
     */
    private List<Item> items;

    public RecordingListAdapter(Activity activity, RecordingDb recordingDb,
            RecordingProcessor processor) {
        this.activity = activity;
        this.recordingDb = recordingDb;
        this.items = new ArrayList<Item>();
        this.processor = processor;
    }

    private void addAsItems(List<Recording> recordings, ArrayList<Item> result) {
        for (Recording r : recordings) {
            result.add(new RecordingItem(r, activity, processor));
        }
    }

    private void addItems(ArrayList<Item> result, String title, List<Recording> recordings) {
        // A section with no recordings adds nothing, not even its header, so the list never shows
        // an empty heading.
        if (recordings.size() != 0) {
            result.add(new HeaderItem(activity, title));
            addAsItems(recordings, result);
        }
    }

    private List<Item> createItemList() {
        List<Recording> drafts = new ArrayList<Recording>();
        List<Recording> uploading = new ArrayList<Recording>();
        List<Recording> recentUploads = new ArrayList<Recording>();
        // Each recording lands in at most one section, and one in preview state DISCARDED lands in
        // none. For example, ACCEPTED with processing not DONE goes to uploading. A preview state
        // other than DRAFT, ACCEPTED or DISCARDED goes to recent uploads once DONE and to drafts
        // before that.
        for (Recording r : getRecordings()) {
            PreviewState previewState = r.getPreviewState();
            ProcessingState processingState = r.getProcessingState();

            // Prefer the 'uploaded' section over the 'draft'-section.
            if (previewState == PreviewState.DRAFT && processingState == ProcessingState.DONE) {
                recentUploads.add(r);
                continue;
            }

            // Separate the recordings by preview-state.
            switch (previewState) {
                case DRAFT:
                    drafts.add(r);
                    break;

                case ACCEPTED:
                    if (processingState == ProcessingState.DONE) {
                        recentUploads.add(r);
                    } else {
                        uploading.add(r);
                    }
                    break;

                case DISCARDED:
                    // Discarded - hide these from the user.
                    break;

                default:
                    if (processingState == ProcessingState.DONE) {
                        recentUploads.add(r);
                    } else {
                        drafts.add(r);
                    }
                    break;
            }
        }

        // Section order is fixed: drafts, then uploading, then recent uploads. Within each section
        // the newest-first order from getRecordings is kept.
        ArrayList<Item> result = new ArrayList<Item>();
        addItems(result, activity.getString(R.string.lookback_drafts), drafts);
        addItems(result, activity.getString(R.string.lookback_uploading), uploading);
        addItems(result, activity.getString(R.string.lookback_recent_uploads), recentUploads);
        return result;
    }

    private List<Recording> getRecordings() {
        List<Recording> recordings;
        try {
            recordings = withoutCurrentlyBeingRecorded(recordingDb.allRecordings());
            recordings = sort(recordings);
        } catch (RecordingDbException e) {
            MessageDialog.showErrorDialog(
                activity, "Error reading from recording db: " + e.getMessage());
            recordings = new ArrayList<Recording>();
        }
        return recordings;
    }

    private List<Recording> sort(List<Recording> recordings) {
        // Sorts in place, newest first. With times 10 and 20, compare(10, 20) returns 1, so 20 is
        // placed before 10; equal times compare as 0.
        Collections.sort(recordings, new Comparator<Recording>() {
            @Override
            public int compare(Recording lhs, Recording rhs) {
                return lhs.getRecordingTime() < rhs.getRecordingTime() ? 1 :
                    (lhs.getRecordingTime() == rhs.getRecordingTime() ? 0 : -1);
            }
        });
        return recordings;
    }

    private List<Recording> withoutCurrentlyBeingRecorded(List<Recording> recordings) {
        // Copies into a new list, so the later in-place sort works on this copy and not on the
        // list the database returned.
        ArrayList<Recording> result = new ArrayList<Recording>();
        for (Recording r : recordings) {
            if (r.getProcessingState() != ProcessingState.EMPTY) {
                result.add(r);
            }
        }
        return result;
    }

    @Override public int getCount() {
        return items.size();
    }

    @Override public Object getItem(int position) {
        return items.get(position);
    }

    @Override public long getItemId(int position) {
        // The id is only the row position, which shifts whenever a rebuild inserts or removes
        // rows.
        return position;
    }

    @Override public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        return items.get(position).getView(convertView, parent);
    }

    @Override public int getViewTypeCount() {
      // ListView recycles views per type, so every value an item returns from getViewType must be
      // 0 or 1.
      return 2;
    }

    public void longClickItem(int position) {
        // Out-of-range positions and header rows are ignored; only recording rows react to a long
        // click.
        if (position < items.size()) {
            Item item = items.get(position);
            if (item instanceof RecordingItem) {
                ((RecordingItem) item).longClick();
            }
        }
    }

    public void refreshAllData() {
        // Re-reads the database and rebuilds every row. Use this when recordings may have been
        // added, removed or moved between sections.
        items = createItemList();
        notifyDataSetChanged();
    }

    public void refreshItemStates() {
        // Keeps the current rows and only asks the list to redraw them, so no recording is added,
        // removed or moved between sections.
        notifyDataSetChanged();
    }

    public void shortClickItem(int position) {
        // Same filtering as longClickItem: header rows and out-of-range positions are ignored.
        if (position < items.size()) {
            Item item = items.get(position);
            if (item instanceof RecordingItem) {
                ((RecordingItem) item).shortClick();
            }
        }
    }
}
