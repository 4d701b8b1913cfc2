/*
 * Serializable record for one comment on a feed post, holding its text, timestamps, image paths
 * and the poster's and reply target's names.
 */
package com.quatetra.model;

import java.io.Serializable;

public class CommentItem implements Serializable{
	public int id;
	public String text;
	public String tid;
	public int fid;
	public int type;
	public String crtime;
	public int status;
	public String file_path;/**帖子图片文件的完整路径*/
	public String thumbnail_file_path;/**帖子内链接的缩略图地址*/
	public String src_file;/**加帖子时填写的图片的路径*/
	
	public String uptime;
	
	public String name;/**发此评论的用户的名称*/
	public String avatar;/**头像*/
	public String reply_to_name;/**回复该评论的用户的名称*/
}
