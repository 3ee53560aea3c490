/*
 * Holds one video's media store id, display name and data path, plus an isInList flag that the add
 * screen sets from each row's checkbox.
 */
package com.ci.videoplayer;

public class VideoItem {
    public int video_id;
    /**
     * Defaults to an empty string when the no-argument constructor is used.
     */
    public String video_name = "";
    public String video_uri;
    public boolean isInList;

    public VideoItem() {
    }

    public VideoItem(int video_id, String video_name,String video_uri, boolean isInList) {
        this.video_id = video_id;
        this.video_name = video_name;
        this.video_uri = video_uri;
        this.isInList = isInList;
    }

    /**
     * Copies only the id and name; the uri stays null and isInList stays false.
     */
    public VideoItem(VideoItem song) {
        this.video_id = song.video_id;
        this.video_name = song.video_name;
    }

    void setSongId(int video_id) {
        this.video_id = video_id;
    }

    void setSongName(String video_name) {
        this.video_name = video_name;
    }

    void setVideoUri(String video_uri){
        this.video_uri = video_uri;
    }

    void setInList(boolean inList) {
        isInList = inList;
    }

    int getSongId() {
        return video_id;
    }

    String getSongName() {
        return video_name;
    }

    String getVideoUri(){return video_uri;}

    boolean getIsInList() {
        return isInList;
    }
}
