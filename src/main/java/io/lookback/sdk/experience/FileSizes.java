/*
 * Records a recording's file sizes and per-type upload chunk progress, serialized with Gson.
 * calculate walks every sequence from 1 to getSequence() and every uploadable FileType, summing
 * sizes per type name and overall. It takes chunkCount from the largest single file using a fixed
 * 10 MiB chunk size, and both maps are keyed by FileType.name().
 */
package io.lookback.sdk.experience;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FileSizes {

    @SerializedName("chunkCount")
    public long chunkCount;

    @SerializedName("chunkSize")
    public long chunkSize;

    @SerializedName("totalSize")
    public long totalSize;

    @SerializedName("sizes")
    public Map<String, Long> sizes;

    @SerializedName("uploadedChunksCount")
    public Map<String, Integer> uploadedChunksCount;

    private static final long DEFAULT_CHUNK_SIZE = 10 * 1024 * 1024;

    public FileSizes() {
        sizes = new HashMap<String, Long>();
        uploadedChunksCount = new HashMap<String, Integer>();
    }

    /**
     * A missing file counts as 0 bytes, and looking one up creates its sequence directory. With a
     * sequence of 0 the loops never run, giving totalSize 0 and chunkCount 1.
     */
    public static FileSizes calculate(Recording recording) {
        FileSizes fileSizes = new FileSizes();
        long largestFileSize = 0;
        long totalSize = 0;

        for (int i = 0; i < recording.getSequence(); i++) {
            for (FileType type : FileType.UPLOADABLE_FILES) {
                long size = getFileSize(recording, type, i + 1);

                largestFileSize = Math.max(size, largestFileSize);
                // Each type's size adds up over all sequences.
                Long earlier = fileSizes.sizes.get(type.name());
                fileSizes.sizes.put(type.name(), earlier == null ? size : earlier + size);
                totalSize += size;
            }
        }

        fileSizes.totalSize = totalSize;
        fileSizes.chunkSize = DEFAULT_CHUNK_SIZE;
        fileSizes.chunkCount = calculateChunkCount(largestFileSize, fileSizes.chunkSize);
        return fileSizes;
    }

    /**
     * Ceiling division: 25 MiB with 10 MiB chunks gives 2 + 1 = 3, exactly 20 MiB gives 2, and an
     * empty largest file still yields 1 chunk. chunkSize must be nonzero.
     */
    static long calculateChunkCount(long largestFileSize, long chunkSize) {
        if (largestFileSize == 0) {
            return 1;
        }

        long addition = largestFileSize % chunkSize == 0 ? 0 : 1;
        return largestFileSize / chunkSize + addition;
    }

    private static long getFileSize(Recording recording, FileType type) {
        File file = recording.getFile(type);
        return file.exists() ? file.length() : 0;
    }

    private static long getFileSize(Recording recording, FileType type, int sequence) {
        File file = recording.getFile(type, sequence);
        return file.exists() ? file.length() : 0;
    }

    /**
     * A type with no stored entry counts as 0 uploaded chunks.
     */
    public int getUploadedChunksCount(FileType type) {
        Integer count = uploadedChunksCount.get(type.name());
        return count == null ? 0 : count.intValue();
    }

    public void setUploadedChunksCount(FileType type, int value) {
        uploadedChunksCount.put(type.name(), value);
    }
}
