/*
 * Holds the response to an audio download request: a success flag and a list of entries, each with
 * a record id, an episode id, a name, a file length, a duration in seconds with a formatted
 * duration string, and a download URL. The classes carry only public fields and no logic, apart
 * from a toString for logging.
 */
package com.ixneren.microbookroom.bean;

import java.util.List;

/**
 * 请求下载音频文件对应返回的结果
 *
 */
public class AudioDownloadInfo {

    /**
     * 响应结果
     */
    public boolean success;
    /**
     * 音频文件下载列表
     */
    public List<AudioDownloadBean> list;

    public static class AudioDownloadBean {

        /**
         * 音频文件记录Id
         */
        public int id;
        /**
         * 每回文件Id
         */
        public int audioId;
        /**
         * 音频文件名称
         */
        public String name;
        /**
         * 文件长度
         */
        public int fileLength;
        /**
         * 时长(秒)
         */
        public int duration;
        /**
         * 时间格式 
         */
        public String audioTimeMi;
        /**
         * 文件下载路径
         */
        public String downloadUrl;

        @Override
        public String toString() {
            // The label reads ListBean rather than the class name, so log lines from this entry
            // appear under that name.
            return "ListBean{" +
                    "id=" + id +
                    ", audioId=" + audioId +
                    ", name='" + name + '\'' +
                    ", fileLength=" + fileLength +
                    ", duration=" + duration +
                    ", audioTimeMi='" + audioTimeMi + '\'' +
                    ", downloadUrl='" + downloadUrl + '\'' +
                    '}';
        }
    }

}
