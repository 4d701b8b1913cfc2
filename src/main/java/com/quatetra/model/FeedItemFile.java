/*
 * Serializable record describing the file attached to a feed post, including its path, pixel
 * dimensions, thumbnail and tags.
 */
package com.quatetra.model;

import java.io.Serializable;

public class FeedItemFile implements Serializable{

	public long id;
	public String file_path;
	public int feed_id;
	public int type;
	public int xsize;
	public int ysize;
	public String crtime;
	public int status;
	public String tid;
	public String tags;
	public int thumbnail;
	public String thumbnail_file_path;
	public String description;
	public String src_file;
	public String uptime;
	
}
