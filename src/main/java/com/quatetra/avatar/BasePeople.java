/*
 * Holds one person's type code, uid, name, picture URL and common-friends count; the account types
 * use the powers of two 1, 2 and 4.
 */
package com.quatetra.avatar;

public class BasePeople {
	public static final int TYPE_WEIBO = 1;
	public static final int TYPE_QQ = 2;
	public static final int TYPE_RENREN = 4;
	
	public static final int TYPE_CUSTOMIZED = 99;
	public static final int TYPE_RANDOM = 100;
    public static final int TYPE_EMPTY = 101;
	
    public int type;
	public String uid;		
	public String name;	
	public String url;
	public String comm_friends_count;

    public String getUrl(){
        return url; 
    }

}
