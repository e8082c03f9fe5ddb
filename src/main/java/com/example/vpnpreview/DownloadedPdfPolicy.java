/*
 * Checks a downloaded PDF before it is rendered and sizes the bitmap it is drawn into.
 * downloadRecord checks the download row's ids, completion, size and content URI. actualFile
 * checks the bytes actually read against the same size cap and the PDF header. bitmapSize turns a
 * page size in points into pixel dimensions under fixed caps.
 */
package com.example.vpnpreview;

import java.net.URI;
import java.net.URISyntaxException;

final class DownloadedPdfPolicy {
    static final long MAX_FILE_BYTES = 64L * 1024L * 1024L;
    static final int MAX_BITMAP_EDGE = 2048;
    static final int MAX_BITMAP_PIXELS = 2 * 1024 * 1024;

    private DownloadedPdfPolicy() {
    }

    /**
     * A zero or negative id never counts as owned, even when both arguments are equal.
     */
    static boolean ownedId(long id, long ownerId) {
        return id > 0L && id == ownerId;
    }

    // Only content://downloads/all_downloads/<id> or content://downloads/my_downloads/<id>
    // without query or fragment is accepted; every other shape is rejected.
    static boolean downloadRecord(
        long recordId,
        long expectedOwnerId,
        long userId,
        boolean completed,
        long size,
        String contentUri
    ) {
        // All field checks run before any URI parsing; userId must equal the record id itself, and
        // a size of exactly MAX_FILE_BYTES still passes.
        if (!ownedId(recordId, expectedOwnerId) || userId != recordId ||
            !completed || size <= 0 || size > MAX_FILE_BYTES || contentUri == null) return false;
        try {
            URI uri = new URI(contentUri);
            if (!"content".equals(uri.getScheme()) || !"downloads".equals(uri.getRawAuthority()) ||
                uri.getRawQuery() != null || uri.getRawFragment() != null) return false;
            String id = Long.toString(recordId);
            String path = uri.getRawPath();
            // The raw path is compared with the id as Long.toString prints it, so
            // /all_downloads/0042 for id 42, an encoded slash or a trailing slash all fail.
            return ("/all_downloads/" + id).equals(path) || ("/my_downloads/" + id).equals(path);
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    static boolean actualFile(
        long fileBytes,
        long streamedBytes,
        byte[] header,
        int headerBytes
    ) {
        // headerBytes must be at least 5 and within the array before indexes 0 to 4 are compared
        // with %PDF-.
        return fileBytes > 0 && fileBytes <= MAX_FILE_BYTES &&
            fileBytes == streamedBytes && header != null &&
            headerBytes >= 5 && headerBytes <= header.length &&
            header[0] == '%' && header[1] == 'P' && header[2] == 'D' &&
            header[3] == 'F' && header[4] == '-';
    }

    static int[] bitmapSize(int pointWidth, int pointHeight, int zoomedMaximumEdge) {
        if (pointWidth <= 0 || pointHeight <= 0 ||
            pointWidth > 100_000 || pointHeight > 100_000 ||
            zoomedMaximumEdge <= 0) {
            throw new IllegalArgumentException("invalid_page_size");
        }
        final int maximumEdge = Math.min(zoomedMaximumEdge, 1440);
        double scale = Math.min((double) maximumEdge / pointWidth,
            (double) MAX_BITMAP_EDGE / pointHeight);
        // The pixel cap can win: for a 612 by 792 page with zoom edge 3000, the edge scale is
        // min(1440/612, 2048/792) ≈ 2.353, but sqrt(2097152/484704) ≈ 2.080 is smaller, which
        // gives 1272 by 1647 after flooring.
        scale = Math.min(scale, Math.sqrt((double) MAX_BITMAP_PIXELS /
            ((double) pointWidth * pointHeight)));
        final int width = Math.max(1, (int) Math.floor(pointWidth * scale));
        final int height = Math.max(1, (int) Math.floor(pointHeight * scale));
        // The floored sizes, raised to at least 1, are checked again, with the product in long.
        if (width > MAX_BITMAP_EDGE || height > MAX_BITMAP_EDGE ||
            (long) width * height > MAX_BITMAP_PIXELS) {
            throw new IllegalArgumentException("bitmap_limit");
        }
        return new int[] { width, height };
    }
}
