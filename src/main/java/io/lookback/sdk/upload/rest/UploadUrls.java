/*
 * Holds one upload URL per recording file, and the JSON keys are the file names themselves, such
 * as screen.m4v. getUrlFor maps a FileType to its field, and the copy constructor duplicates the
 * whole set. PrepareUploadsResponse extends this class with session fields.
 */
package io.lookback.sdk.upload.rest;

import com.google.gson.annotations.SerializedName;

import io.lookback.sdk.experience.FileType;
import io.lookback.sdk.util.Printable;

@SuppressWarnings("unused")
public class UploadUrls extends Printable {

    @SerializedName("screen.m4v") public String screenM4v;
    @SerializedName("camera.m4v") public String cameraM4v;
    @SerializedName("info.json") public String infoJson;
    @SerializedName("touches.log") public String touchesLog;
    @SerializedName("views.log") public String viewsLog;
    @SerializedName("orientation.log") public String orientationLog;
    @SerializedName("events.log") public String eventsLog;
    @SerializedName("session-trace.log") public String sessionTraceLog;

    /**
     * Needed because declaring the copy constructor removes the implicit default one, which
     * PrepareUploadsResponse's implicit constructor calls.
     */
    public UploadUrls(){};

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
     * Returns the URL stored for the type, or null if the reply lacked that key; for example,
     * CAMERA reads the camera.m4v value. A null type throws NullPointerException at the switch.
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
        // Reached only by a FileType constant that has no case above, so adding a constant needs a
        // matching case here.
        throw new RuntimeException("unknown file type " + type);
    }
}
