// Stand-in for the SDK's media interface: playing, showing and uploading files on the TV box.
package com.belnenex.api;

import java.io.File;

public interface IMedia {
    boolean openMedia(File file);

    boolean pauseMedia(boolean pause);

    boolean stopMedia();

    void setProgress(int ms);

    void changeVolume(boolean up);

    /** last and next may be null. */
    void openImages(File current, File last, File next);

    void closeImage();

    void scaleTranslate(float scale, float dx, float dy);

    boolean uploadFile(File file);

    /** 0..100 while sending, -102 done, -103/-104 failed, -105 not known yet. */
    int getUploadProgress();

    void cancelUpload();

    /**
     * One answer of the box: {play state in MediaStateListener's codes, progress ms, duration ms};
     * {6 (nothing), -1, -1} when it does not answer.
     */
    int[] getMediaStatus();
}
