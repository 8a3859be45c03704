/*
 * Lists the processing stages of a recording in declaration order; the seven upload stages each
 * carry the FileType they cover, and all the others carry null. getProgress gives the same result
 * for every constant: uploaded bytes over total size, or 0 when the total is 0. For example, 5 MiB
 * of 20 MiB gives 0.25.
 */
package io.lookback.sdk.experience;

public enum ProcessingState {
    EMPTY(null),
    EXPERIENCE_RECORDED(null),
    THUMBNAILS_GENERATED(null),
    FILE_SIZES_CALCULATED(null),
    CHECKSUMS_CALCULATED(null),
    PREFLIGHT(null),
    PREPARE_UPLOADS(null),
    SCREEN_UPLOADED(FileType.SCREEN),
    CAMERA_UPLOADED(FileType.CAMERA),
    INFO_UPLOADED(FileType.INFO),
    VIEWS_UPLOADED(FileType.VIEWS),
    TOUCHES_UPLOADED(FileType.TOUCHES),
    ORIENTATION_UPLOADED(FileType.ORIENTATION),
    SESSION_TRACE_UPLOADED(FileType.SESSION_TRACE),
    ALL_UPLOADED(null),
    GROUP_SUBMITTED(null),
    USER_ACCEPTED(null),
    USER_DISCARDED(null),
    GROUP_REVIEWED(null),
    GROUP_DISCARDED(null),
    LOCAL_FILES_DELETED(null),
    DONE(null);

    private FileType fileType;

    private ProcessingState(FileType fileType) {
        this.fileType = fileType;
    }

    public float getProgress(FileSizes fileSizes, long uploadedBytes) {
        return fileSizes.totalSize == 0 ? 0 : ((float) uploadedBytes / fileSizes.totalSize);
    }
}
