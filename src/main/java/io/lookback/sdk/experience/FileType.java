package io.lookback.sdk.experience;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The files of a recording, each with its file name inside the recording's sequence folder.
 */
public enum FileType {
    SCREEN("screen.m4v"),
    CAMERA("camera.m4v"),
    INFO("info.json"),
    TOUCHES("touches.log"),
    VIEWS("views.log"),
    ORIENTATION("orientation.log"),
    EVENTS("events.log"),
    SESSION_TRACE("session-trace.log"),
    SCREEN_THUMBNAIL("screen-thumbnail.png"),
    CAMERA_THUMBNAIL("camera-thumbnail.png"),
    LOCAL_STATE("local-state.json");

    /** The types the upload Worker sends, one upload task each. */
    public static final List<FileType> UPLOADABLE_FILES = Collections.unmodifiableList(
            Arrays.asList(SCREEN, CAMERA, INFO, VIEWS, TOUCHES, ORIENTATION, SESSION_TRACE));

    private final String fileName;

    FileType(String fileName) {
        this.fileName = fileName;
    }

    public String fileName() {
        return fileName;
    }

    public static List<String> allUploadableFileNames() {
        List<String> names = new ArrayList<String>();
        for (FileType type : UPLOADABLE_FILES) {
            names.add(type.fileName());
        }
        return names;
    }
}
