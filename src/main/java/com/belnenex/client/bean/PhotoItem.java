/*
 * Represents an image file with its size, a display date label and its place within a date group
 * and the overall photo list. The size is read from the file at construction. The date label stays
 * null until parseDate is called, and the first, last and index fields are set by whoever groups
 * the photos.
 */
package com.belnenex.client.bean;

import android.content.Context;
import android.text.format.Formatter;

import com.belnenex.client.R;
import com.belnenex.client.util.CommonUtils;

import java.io.File;

/**
 * 图片对象
 */
public class PhotoItem extends FileItem {
    private final long size;        //图片文件大小
    private String date;            //日期
    private boolean isFirst;        //是否为日期分组的第一张
    /**
     * Defaults to true, so a photo counts as the end of its group unless a caller clears this
     * flag.
     */
    private boolean isLast = true;  //是否为日期分组的最后一张
    /**
     * Holds a position set from outside; it stays 0 until setIndex is called.
     */
    private int index;              //当前所有图片存储的序号

    public PhotoItem(File file) {
        super(file);
        this.size = file.length();
    }

    public PhotoItem(String pathName) {
        this(new File(pathName));
    }

    /**
     * 获取格式化大小
     */
    public String getSize(Context context) {
        // Formats the stored byte count into a readable unit string using the given context.
        return Formatter.formatFileSize(context, size);
    }

    public String getDate() {
        return date;
    }

    /**
     * 解析文件日期
     */
    public void parseDate(Context context) {
        // Today and yesterday get fixed strings; every other date is formatted with the pattern
        // taken from the string resource.
        if (CommonUtils.isToday(lastModified)) {
            date = context.getString(R.string.media_today);
        } else if (CommonUtils.isYesterday(lastModified)) {
            date = context.getString(R.string.media_yesterday);
        } else {
            date = CommonUtils.getFormatTime(context.getString(R.string.media_date), lastModified);
        }
    }

    public boolean isFirst() {
        return isFirst;
    }

    public void setFirst(boolean first) {
        isFirst = first;
    }

    public boolean isLast() {
        return isLast;
    }

    public void setLast(boolean last) {
        isLast = last;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public String toString() {
        // The output includes the date and index, so a null date shows before parseDate has been
        // called.
        return "PhotoItem <" + pathName + " - " + date + " - " + index + ">";
    }
}
