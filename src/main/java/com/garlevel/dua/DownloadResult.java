/*
 * Immutable pair; Audio452562 and Audio452576 copy its path into the tapped item's fileName.
 */
package com.garlevel.dua;

/**
 * A finished download: the url and where its file is.
 */
public class DownloadResult {
    final String url;
    final String path;

    DownloadResult(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
