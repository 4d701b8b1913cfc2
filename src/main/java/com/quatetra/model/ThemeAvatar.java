/*
 * Theme record with string keys for its fields.
 */
package com.quatetra.model;

public class ThemeAvatar {
    public static final String ThemeId = "theme_id";
    public static final String ThemeName = "theme_name";
    public static final String Author = "author";
    public static final String PackageFile = "package_file";
    /**
     * The key is "quantity", but the field it pairs with here is named amount.
     */
    public static final String Quantity = "quantity";
    public static final String Thumbnail = "thumbnail_img";
    public static final String DetailImg = "detail_img";
    public int theme_id;
    public String theme_name;
    public String amount;
    public String author;
    public String package_file;
    public String thumbnail_img;
    public String detail_img;
}
