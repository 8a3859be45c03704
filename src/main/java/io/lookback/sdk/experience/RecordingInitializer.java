/*
 * Prepares stored recordings at startup. It first imports recordings that exist only as a state
 * file inside a subdirectory of the database's root directory, then walks all recordings. Those
 * still in the EMPTY processing state become the global recording and are marked recorded and
 * accepted, and any that need processing are accepted and queued for the processor.
 */
package io.lookback.sdk.experience;

import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.upload.RecordingProcessor;
import io.lookback.sdk.util.Json;

import java.io.File;
import java.io.IOException;

public class RecordingInitializer {
    private final RecordingProcessor recordingProcessor;
    private final RecordingDb recordingDb;

    public RecordingInitializer(RecordingDb recordingDb, RecordingProcessor recordingProcessor) {
        this.recordingDb = recordingDb;
        this.recordingProcessor = recordingProcessor;
    }

    public void run() {
        // The import runs first so the loop below also covers recordings found only on disk.
        copyRecordingDataFromLegacyDb();

        for (Recording recording : recordingDb.allRecordingsIgnoringErrors()) {
            // When several recordings are EMPTY, each is set as the global recording in turn, so
            // the last one iterated stays set.
            if (recording.getProcessingState() == ProcessingState.EMPTY) {
                GlobalState.globalState().setRecording(recording);
                recording.setProcessingState(ProcessingState.EXPERIENCE_RECORDED);
                recording.setPreviewState(PreviewState.ACCEPTED);
            }
            if (recording.requiresProcessing()) {
                recording.setPreviewState(PreviewState.ACCEPTED);
                recordingProcessor.enqueue(recording);
            }
        }
    }

    private void copyRecordingDataFromLegacyDb() {
        File rootDir = recordingDb.rootDir();
        // listFiles returns null when rootDir is not a directory or cannot be read, which skips
        // the import entirely.
        File[] files = rootDir.listFiles();
        if (files != null) {
            for (File file : files) {
                File stateFile = new File(file, FileType.LOCAL_STATE.fileName());
                // Plain files in rootDir yield a path that does not exist, so only subdirectories
                // holding a state file get past this check.
                if (!stateFile.exists() || stateFile.isDirectory()) {
                    continue;
                }
                RecordingState state;
                try {
                    state = Json.read(stateFile, RecordingState.class);
                } catch (IOException e) {
                    continue;
                }
                // The directory name is taken as the recording id, matching the layout
                // newRecording creates.
                String id = file.getName();
                // Checking first keeps a recording that is already cached from being inserted as a
                // second row.
                if (!recordingDb.containsRecording(id)) {
                    try {
                        recordingDb.addRecording(Recording.recording(id, file, recordingDb, state));
                    } catch (RecordingDbException e) {
                        // Skip recordings that cannot be added
                    }
                }
            }
        }
    }
}
