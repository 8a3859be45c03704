/*
 * Computes MD5 checksums of the recording's screen and camera video files and stores them as
 * lowercase hex in the recording's info record. execute reads the info through InfoRecorder, fills
 * both checksum fields with calc, and writes the record back. calc gives null whenever a file is
 * missing or cannot be read, and that null is written into the field. Failures reading or writing
 * the info record are swallowed, and the task always reports CHECKSUMS_CALCULATED.
 */
package io.lookback.sdk.upload.task;

import io.lookback.sdk.experience.FileType;
import io.lookback.sdk.experience.ProcessingState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.record.info.InfoRecorder;
import io.lookback.sdk.upload.rest.Info;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CalculateChecksumsTask implements Task {

    private String bytesToHexString(byte[] bytes) {
        // BigInteger drops leading zero digits, so the string is left-padded to the 32 hex
        // characters of a 16-byte MD5; a digest starting with byte 0x0f gives 31 characters and
        // gets one "0".
        String s = new BigInteger(1, bytes).toString(16);
        while (s.length() < 32) {
            s = "0" + s;
        }
        return s;
    }

    private String calc(Recording recording, FileType fileType) {
        File videoFile = recording.getFile(fileType);
        if (videoFile.exists()) {
            MessageDigest md;
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                return null;
            }

            FileInputStream fis;
            try {
                fis = new FileInputStream(videoFile);
            } catch (FileNotFoundException e) {
                return null;
            }

            try {
                byte[] buf = new byte[8192];
                // read returns -1 at end of file, which ends the loop.
                for (int n = fis.read(buf); n > 0; n = fis.read(buf)) {
                    md.update(buf, 0, n);
                }
            } catch (IOException e) {
                return null;
            } finally {
                try {
                    fis.close();
                } catch (IOException e) {
                    // ignore exception
                }
            }

            return bytesToHexString(md.digest());
        }
        return null;
    }

    @Override
    public ProcessingState execute(Recording recording) {
        try {
            Info info = InfoRecorder.readInfo(recording);
            // Without an info record nothing is computed or written.
            if (info != null) {
                info.screenVideoMd5sum = calc(recording, FileType.SCREEN);
                info.cameraVideoMd5sum = calc(recording, FileType.CAMERA);
                InfoRecorder.writeInfo(recording, info);
            }
        } catch (IOException e) {
        }
        return ProcessingState.CHECKSUMS_CALCULATED;
    }
}
