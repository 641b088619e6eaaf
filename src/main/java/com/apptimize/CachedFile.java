/*
 * Pairs a file's text with its last-modified time, both fixed at construction.
 */
package com.apptimize;

import java.util.Date;

/**
 * Contents of a cached file and the time it was last written.
 */
class CachedFile {
    private final Date date;
    private final String contents;

    /**
     * CacheFiles passes new Date(file.lastModified()) here.
     */
    CachedFile(Date date, String contents) {
        this.date = date;
        this.contents = contents;
    }

    Date getDate() {
        return date;
    }

    String getContents() {
        return contents;
    }
}
