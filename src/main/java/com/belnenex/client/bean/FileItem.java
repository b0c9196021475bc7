/*
 * Base type for media items that snapshots a file's absolute path, name, last-modified time and
 * existence when the item is built. These values are not refreshed afterwards. Identity is based
 * on the path alone, within the same concrete class.
 */
package com.belnenex.client.bean;

import android.text.TextUtils;

import java.io.File;

/**
 * 文件对象
 */
public abstract class FileItem {
    protected final File file;
    protected final String pathName;    //文件路径
    protected String title;             //文件名称
    protected final long lastModified;  //文件最后修改时间
    protected final boolean isExists;   //文件是否存在

    public FileItem(File file) {
        this.file = file;
        this.pathName = file.getAbsolutePath();
        // The title starts as the file name including its extension, until a subclass or caller
        // replaces it through setTitle.
        this.title = file.getName();
        this.lastModified = file.lastModified();
        // Existence is recorded once, so a file deleted later still reports true here.
        this.isExists = file.exists();
    }

    public FileItem(String pathName) {
        this(new File(pathName));
    }

    public File getFile() {
        return file;
    }

    public String getPathName() {
        return pathName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Null or empty titles are ignored, so the current title is kept rather than cleared.
        if (!TextUtils.isEmpty(title)) {
            this.title = title;
        }
    }

    public long getLastModified() {
        return lastModified;
    }

    public boolean isExists() {
        return isExists;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means a PhotoItem and an AudioItem with the same path are never
        // equal.
        if (o == null || getClass() != o.getClass()) return false;

        FileItem item = (FileItem) o;

        return pathName != null ? pathName.equals(item.pathName) : item.pathName == null;

    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so items equal by path land in the
        // same hash bucket.
        return pathName != null ? pathName.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "FileItem <" + pathName + ">";
    }
}
