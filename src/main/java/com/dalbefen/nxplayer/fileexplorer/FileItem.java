/*
 * Holds one explorer row: a file, its display label, a storage-volume flag and optional media
 * info. The one-argument constructor derives the label through MediaUtils.getFileName.
 */
package com.dalbefen.nxplayer.fileexplorer;

import app.media.MediaUtils;

import java.io.File;

class FileItem {
    File file;
    String name;
    boolean isStorage = false;
    Object mediaInfo = null;

    FileItem(File file) {
        this.file = file;
        this.name = MediaUtils.getFileName(file.getName());
    }

    public File getFile() {
        return file;
    }

    FileItem(File file, String name, boolean isStorage) {
        this.file = file;
        this.name = name;
        this.isStorage = isStorage;
    }
}
