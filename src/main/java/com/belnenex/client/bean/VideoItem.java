package com.belnenex.client.bean;

import android.content.Context;

import com.belnenex.client.Consts;
import com.belnenex.client.R;
import com.belnenex.client.util.CommonUtils;

import java.io.File;
import java.util.UUID;

/**
 * 视频文件对象
 */
public class VideoItem extends FileItem {
    private long duration;          //视频时长, 毫秒
    private String date;            //日期
    private boolean isFirst;        //是否为日期分组的第一个
    /**
     * A video counts as the last of its date group until the grouping code clears this flag.
     */
    private boolean isLast = true;  //是否为日期分组的最后一个
    private int index;              //在日期分组中的序号

    public VideoItem(String pathName) {
        super(pathName);
    }

    /**
     * 获取格式化的视频时长
     */
    public String getDuration() {
        return CommonUtils.formatDuration(duration);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getDate() {
        return date;
    }

    /**
     * 解析文件日期, as PhotoItem does.
     */
    public void parseDate(Context context) {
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

    /**
     * 缩略图路径: the file name is a name-based UUID of the video's path, so each path has its own.
     */
    public String getThumbPath() {
        return String.format(Consts.VIDEO_THUMB_PATH, UUID.nameUUIDFromBytes(pathName.getBytes()));
    }

    public boolean isThumbExists() {
        return new File(getThumbPath()).exists();
    }

    @Override
    public String toString() {
        return "VideoItem <" + pathName + " - " + title + " - " + duration + " - " + date + ">";
    }
}
