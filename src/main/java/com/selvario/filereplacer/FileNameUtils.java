package com.selvario.filereplacer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/** 文件名工具：取 Uri 对应的显示名称。 */
public class FileNameUtils {

    /**
     * content:// 先查 DISPLAY_NAME，查不到再取路径最后一段（file:// 也走这里）；都没有返回 null。
     */
    public static String getFileName(Context context, Uri uri) {
        if (uri == null) return null;
        if ("content".equals(uri.getScheme())) {
            try (Cursor c = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null)) {
                if (c != null && c.moveToFirst()) {
                    String name = c.getString(0);
                    if (name != null && !name.isEmpty()) return name;
                }
            } catch (Exception ignored) {}
        }
        return uri.getLastPathSegment();
    }
}
