/*
 * Represents an audio file with its duration and a one-character index letter for grouping by
 * title. The letter is computed only when setTitle runs; the constructors set the title through
 * FileItem without parsing, so getLetter returns null until setTitle is called.
 */
package com.belnenex.client.bean;

import android.text.TextUtils;

import com.belnenex.client.util.CommonUtils;
import com.github.promeg.pinyinhelper.Pinyin;

import java.io.File;

/**
 * 音频文件对象
 */
public class AudioItem extends FileItem {
    private long duration;      //音频时长
    private String letter;      //音频标题字母
    private boolean isFirst;    //是否为分组的第一项

    public AudioItem(File file) {
        super(file);
    }

    public AudioItem(String pathName) {
        super(pathName);
    }

    /**
     * 获取格式化的音频时长
     */
    public String getDuration() {
        // Duration is kept as a raw long and formatted on every call.
        return CommonUtils.formatDuration(duration);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public void setTitle(String title) {
        // Parsing runs even when super.setTitle ignores an empty value, so the letter then
        // reflects the title that was kept.
        super.setTitle(title);
        parseLetter();
    }

    public String getLetter() {
        return letter;
    }

    /**
     * 解析文件标题字母
     */
    private void parseLetter() {
        // An empty or null title falls into the "#" group.
        if (TextUtils.isEmpty(title)) {
            letter = "#";
            return;
        }

        char firstChar = title.charAt(0);
        if (Pinyin.isChinese(firstChar)) {     //汉字
            // For a Chinese first character, the letter is the first character of its pinyin.
            this.letter = Pinyin.toPinyin(firstChar).substring(0,1);
        } else if (firstChar >= 'A' && firstChar <= 'Z') {  //大写字母
            this.letter = title.substring(0, 1);
        } else if (firstChar >= 'a' && firstChar <= 'z') {  //小写字母
            // Lowercase initials are uppercased so that "music" and "Music" both go under "M";
            // digits, punctuation and other scripts go under "#".
            this.letter = title.substring(0, 1).toUpperCase();
        } else {
            this.letter = "#";
        }
    }

    public boolean isFirst() {
        return isFirst;
    }

    public void setFirst(boolean first) {
        isFirst = first;
    }

    @Override
    public String toString() {
        return "VideoItem <" + pathName + " - " + title + " - " + duration + ">";
    }
}
