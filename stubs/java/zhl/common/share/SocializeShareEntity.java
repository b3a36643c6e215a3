package zhl.common.share;

/**
 * Stand-in for the share library's content (UMeng's share can't be had here): what the server
 * gives to share (request 27).
 */
public class SocializeShareEntity {
    public String title;
    public String content;
    public String url;
}
