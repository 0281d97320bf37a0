package com.selvario.filereplacer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SAF 替换引擎：通过 DocumentsContract 把源文件写进已授权的目录树。
 * 同名文件覆盖，缺少的新建；日志标签与 ShellEngine 一致。
 */
public class FileReplacerCore {

    public static ReplaceResult replace(Context ctx, List<String> sourceUris, String treeUri, boolean backup) {
        ReplaceResult r = new ReplaceResult();
        if (sourceUris == null || sourceUris.isEmpty()) {
            r.logLine("[错误]", "没有源文件"); return r;
        }
        if (treeUri == null || treeUri.trim().isEmpty()) {
            r.logLine("[错误]", "没有目标目录"); return r;
        }
        ContentResolver cr = ctx.getContentResolver();
        Uri tree = Uri.parse(treeUri.trim());
        Uri dir;
        // 目标目录现有的子文件：名称 → 文档 Uri
        Map<String, Uri> children = new HashMap<>();
        try {
            String dirId = DocumentsContract.getTreeDocumentId(tree);
            dir = DocumentsContract.buildDocumentUriUsingTree(tree, dirId);
            try (Cursor c = cr.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, dirId),
                    new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME}, null, null)) {
                while (c != null && c.moveToNext()) {
                    children.put(c.getString(1), DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0)));
                }
            }
            r.logLine("[信息]", "模式：SAF  目标：" + dirId + (backup ? "  已开启备份" : ""));
        } catch (Exception e) {
            r.logLine("[错误]", "无法访问目标目录：" + e.getMessage());
            return r;
        }
        r.log.append('\n');

        File bakDir = backup ? ctx.getExternalFilesDir("backups") : null;
        boolean bakFail = false;
        // Only a name's first source backs up, so a later one cannot overwrite the original's backup.
        Set<String> seen = new HashSet<>();
        for (String uriStr : sourceUris) {
            Uri src = Uri.parse(uriStr);
            String name = FileNameUtils.getFileName(ctx, src);
            if (name == null || name.isEmpty() || name.contains("/")) {
                r.logLine("[跳过]", "无法获取文件名：" + uriStr);
                r.skipped++;
                continue;
            }
            InputStream in;
            try { in = cr.openInputStream(src); } catch (Exception e) { in = null; }
            if (in == null) { r.logLine("[失败]", "读取源文件失败：" + name); r.fail++; continue; }

            Uri existing = children.get(name);
            boolean bkOk = false;
            if (seen.add(name) && existing != null && bakDir != null) {
                bkOk = backupTo(cr, existing, new File(bakDir, name));
                bakFail |= !bkOk;
            }
            try (InputStream is = in) {
                Uri dst = existing != null ? existing
                        : DocumentsContract.createDocument(cr, dir, "application/octet-stream", name);
                if (dst == null) throw new IOException("无法创建文件");
                try (OutputStream out = cr.openOutputStream(dst, "wt")) {
                    if (out == null) throw new IOException("无法写入");
                    copy(is, out);
                }
                if (existing != null) {
                    r.logLine("[覆盖成功]", name + (bkOk ? "（原文件已备份）" : ""));
                } else {
                    children.put(name, dst);
                    r.logLine("[新增成功]", name); r.news++;
                }
                r.success++;
            } catch (Exception e) {
                r.logLine("[失败]", name + "：" + e.getMessage()); r.fail++;
            }
        }
        r.log.append('\n');
        if (bakDir != null) r.logLine("[信息]", "备份目录：" + bakDir.getAbsolutePath());
        if (bakFail) r.logLine("[警告]", "部分文件备份失败（原文件可能被占用或已不存在）");
        r.logLine("[完成]", "成功 " + r.success + "（新增 " + r.news + "）  失败 " + r.fail + "  跳过 " + r.skipped);
        return r;
    }

    /** 把目标目录里的原文件拷到本地备份目录。 */
    private static boolean backupTo(ContentResolver cr, Uri doc, File file) {
        try (InputStream in = cr.openInputStream(doc); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
            return true;
        } catch (Exception e) { return false; }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }
}
