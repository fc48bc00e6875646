/*
 * Holds a response that lists an audio title's episodes together with the title's basic details. A
 * success flag comes first, then the episode list, then one AudioInfoBean that describes the whole
 * title, such as its author, narrator, cover and count of shelved episodes. Everything is public
 * fields with no logic, so callers read and fill them directly.
 */
package com.ixneren.microbookroom.bean;

import java.util.List;

/**
 * 音频集数实体类
 */
public class AudioEpisode {

    /**
     * 响应结果
     */
    public boolean success;
    /**
     * 音频集数列表
     */
    public List<AudioEpisodeBean> list;
    /**
     * 音频基本信息对象
     */
    public AudioInfoBean object;

    /**
     * Unlike AudioDownloadInfo.AudioDownloadBean, both ids here are Strings rather than ints, so
     * values moving between the two types need converting.
     */
    public static class AudioEpisodeBean {
        /**
         * 音频文件记录Id
         */
        public String id;
        /**
         * 回数Id
         */
        public String audioId;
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
         * （1：表示已经解析不是0，0表示未解析）
         */
        public int status;
        /**
         * 文件路径
         */
        public String filePath;
        public long create;
        public long modify;
        /**
         * 原系统（书城）间对应关系，图书Id
         */
        public String obookId;
        /**
         * 原系统（书城）间对应关系，章节编号
         */
        public String ochapterNo;

        @Override
        public String toString() {
            // Only id, audioId and name are printed, so duration, path and status are left out of
            // log output.
            return "AudioEpisodeBean{" +
                    "id='" + id + '\'' +
                    ", audioId='" + audioId + '\'' +
                    ", name='" + name + '\'' +
                    '}';
        }
    }

    public static class AudioInfoBean {

        public int id;
        /**
         * 音频图书名称
         */
        public String name;
        /**
         * 简介
         */
        public String summary;
        /**
         * 简介
         */
        public String intro;
        /**
         * 作者
         */
        public String author;
        /**
         * 作者简介
         */
        public String authorSummary;
        /**
         * 朗读者
         */
        public String announcer;
        /**
         * 朗读者简介
         */
        public String announcerSummary;
        /**
         * 图片地址
         */
        public String img;
        /**
         * 图片地址
         */
        public String coverImgUrl;
        public int status;
        public int shelves;
        public long expire;
        /**
         * Typed as Object, so it accepts any value put into it, and no shape is checked here.
         */
        public Object bizIds;
        /**
         * 上架集数
         */
        public int episodes;
        public String assetsId;
        public long create;
        public long modify;
        /**
         * 所属类别
         */
        public String typeName;
    }
}
