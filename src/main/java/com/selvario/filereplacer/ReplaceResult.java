/*
 * Tallies outcome counts for a replace run and keeps a text log, where each logLine call adds one
 * line: level, space, message.
 */
package com.selvario.filereplacer;

/** 替换任务结果汇总 */
public class ReplaceResult {
    public int success = 0;   // 覆盖成功
    public int fail = 0;      // 失败
    public int news = 0;      // 新增
    public int skipped = 0;   // 跳过
    public final StringBuilder log = new StringBuilder();

    public void logLine(String level, String message) {
        log.append(level).append(' ').append(message).append('\n');
    }
}
