/*
 * Wraps a document file for a date-grouped list. The size is read once from the file when the item
 * is built, and the icon is chosen from the path's extension. parseDate turns the last-modified
 * time into a label: today, yesterday or a formatted date. The first, last and index flags are set
 * from outside through their setters and are only stored here.
 */
package com.belnenex.client.bean;

import android.content.Context;
import android.text.format.Formatter;

import com.belnenex.client.R;
import com.belnenex.client.util.CommonUtils;

import java.io.File;
import java.util.Locale;

/**
 * 文档对象: Word, Excel, PowerPoint, PDF 或文本文件
 */
public class DocumentItem extends FileItem {
    private final long size;        //文件大小
    private String date;            //日期
    private boolean isFirst;        //是否为日期分组的第一个
    /**
     * A document counts as the last of its date group until the grouping code clears this flag.
     */
    private boolean isLast = true;  //是否为日期分组的最后一个
    private int index;              //在日期分组中的序号

    public DocumentItem(String pathName) {
        super(pathName);
        // The size is read once here, so getSize keeps this value even if the file later changes.
        // File.length() gives 0 for a missing file.
        this.size = file.length();
    }

    /**
     * 获取格式化大小
     */
    public String getSize(Context context) {
        // The units and the decimal mark follow the given context's locale.
        return Formatter.formatFileSize(context, size);
    }

    /**
     * 按扩展名选图标, for the types MediaManager.listDocuments selects; anything else is text.
     */
    public int getResId() {
        // Lower-casing with Locale.US makes the check ignore case without depending on the device
        // locale. For example, "Report.DOCX" gets the Word icon.
        String name = pathName.toLowerCase(Locale.US);
        if (name.endsWith(".doc") || name.endsWith(".docx")) {
            return R.drawable.ic_doc_word;
        } else if (name.endsWith(".xls") || name.endsWith(".xlsx")) {
            return R.drawable.ic_doc_excel;
        } else if (name.endsWith(".ppt") || name.endsWith(".pptx")) {
            return R.drawable.ic_doc_ppt;
        } else if (name.endsWith(".pdf")) {
            return R.drawable.ic_doc_pdf;
        } else {
            return R.drawable.ic_doc_text;
        }
    }

    /**
     * Null until parseDate has run.
     */
    public String getDate() {
        return date;
    }

    /**
     * 解析文件日期, as PhotoItem does.
     */
    public void parseDate(Context context) {
        // Today is checked before yesterday. Both compare the calendar year and day-of-year in the
        // default time zone, so any older time falls through to the media_date pattern.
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
        return "DocumentItem <" + pathName + " - " + date + " - " + index + ">";
    }
}
