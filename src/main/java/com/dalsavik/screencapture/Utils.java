/*
 * Groups shared static values: one folder-name string and two distinct integer codes.
 */
package com.dalsavik.screencapture;

public final class Utils {
    public static String FAVORITE_FOLDER_NAME  = "favorite_folder";

    /**
     * The codes 101 and 102 differ, so equality checks can tell them apart.
     */
    public static int PNG  = 101;
    public static int JPEG = 102;
}
