package com.quatetra.model;

public class PublishStatus {
	/**
	 * 简聚用戶信息
	 */
	public static class PeopleWithAvatar{
		public String name = null;// 用户名
		public long id = -1;// id
		public long photo_id = 0;// 相冊id
	}
	public String text = null;// 消息文本内容
	/**
	 * Starts at 0; no range is enforced here.
	 */
	public int progress = 0;// 进度
	/**
	 * Stays null until a user is assigned.
	 */
	public PeopleWithAvatar p = null;// 所属簡聚用戶

}
