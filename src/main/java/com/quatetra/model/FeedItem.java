/*
 * Serializable record for one feed post, holding its attached file, like count and latest
 * comments, plus string keys for passing it between screens. addComment keeps total_cnt in step
 * with insertions.
 */
package com.quatetra.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FeedItem implements Serializable{
	private static final long serialVersionUID = 1L;
	
	//Extra value
	public final static String FEED_POS = "feed_pos";
	public final static String FEED_ITEM = "feed_item";
	public final static String FEED_ADD_COMMENT = "feed_add_comment";
	public final static String FEED_DELETE = "feed_delete";
	
	public int id;
	public String tid;
	public String crtime;
	public int status;
	public long file_id;
	public FeedItemFile file;
	public int likes;
	//1 代表A喜欢，否则A不喜欢
	public int is_mylikes;
	public List<CommentItem> last_comments;
	
	public int type;
	public int total_cnt;
	public int text_cnt;
	public int last_cid; //离现在最近的评论
	public int enters;
	
	public String uptime;
	
	public String name;
	public String avatar;
	
	public int feed_item_type = 3;
	
	/**
	 * Only the value 1 counts as liked; any other value reads as not liked.
	 */
	public boolean is_mylike()
	{
		return is_mylikes == 1;
	}
	
	public String getLikeCntStr()
	{
		return String.valueOf(likes);
	}
	
	/**
	 * Creates the list on first use, then inserts at pos. pos must be between 0 and the current
	 * size, otherwise add throws IndexOutOfBoundsException. Each call adds one to total_cnt.
	 */
	public void addComment(int pos, CommentItem comment)
	{
		if(last_comments == null)
		{
			last_comments = new ArrayList<CommentItem>();
		}
		last_comments.add(pos, comment);
		total_cnt++;
	}

}
