/*
 * Single-method callback that receives a DownloadInfo when a chapter count changes.
 */
package com.ixneren.microbookroom;

import com.ixneren.microbookroom.bean.DownloadInfo;

public interface OnChapterNumberChangedListener {
    /**
     * 章节数量变化时回调
     */
    void onChapterNumberChanged(DownloadInfo downloadInfo);

}
