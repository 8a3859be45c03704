package io.lookback.sdk.upload.rest;

import com.a.a.a.c;

import io.lookback.sdk.experience.FileType;
import io.lookback.sdk.util.Printable;

/**
 * Holds one upload URL per file type, and each field stays null if it is never assigned.
 */
@SuppressWarnings("unused")
public class UploadUrls extends Printable {

    @c (a = "screen.m4v") public String screenM4v;
    @c (a = "camera.m4v") public String cameraM4v;
    @c (a = "info.json") public String infoJson;
    @c (a = "touches.log") public String touchesLog;
    @c (a = "views.log") public String viewsLog;
    @c (a = "orientation.log") public String orientationLog;
    @c (a = "events.log") public String eventsLog;
    @c (a = "session-trace.log") public String sessionTraceLog;

    public UploadUrls(){};

    /**
     * Shallow field-by-field copy; a null argument throws NullPointerException.
     */
    public UploadUrls(UploadUrls urls) {
        this.screenM4v = urls.screenM4v;
        this.cameraM4v = urls.cameraM4v;
        this.infoJson = urls.infoJson;
        this.touchesLog = urls.touchesLog;
        this.viewsLog = urls.viewsLog;
        this.orientationLog = urls.orientationLog;
        this.eventsLog = urls.eventsLog;
        this.sessionTraceLog = urls.sessionTraceLog;
    }

    /**
     * Returns null for a known type whose URL is absent. It throws only for a type with no case,
     * so a new FileType needs a field and a case here.
     */
    public String getUrlFor(FileType type) {
        switch (type) {
            case SCREEN: return screenM4v;
            case CAMERA: return cameraM4v;
            case INFO: return infoJson;
            case TOUCHES: return touchesLog;
            case VIEWS: return viewsLog;
            case ORIENTATION: return orientationLog;
            case EVENTS: return eventsLog;
            case SESSION_TRACE: return sessionTraceLog;
        }
        throw new RuntimeException("unknown file type " + type);
    }
}
