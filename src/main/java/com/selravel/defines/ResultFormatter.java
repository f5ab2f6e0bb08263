/*
 * Turns a numeric result code from a seal operation into a Chinese message that begins with the
 * given operation name. Codes 0 to 9 and 255 get fixed wording, with 3 and 4 sharing one text and
 * 5 and 255 sharing another.
 */
package com.selravel.defines;

/**
 * 印章操作结果格式化辅助类.
 */
public class ResultFormatter {
    /**
     * 格式化印章操作结果.
     *
     * @param op  印章操作中文名称
     * @param cd 印章操作结果码
     * @return 格式化后的结果字符串
     */
    public static String formatResult(final String op, final long cd) {
        String rstr = null;

        if (0L == cd) {
            rstr = String.format("%s成功。", op);
        } else if (3L == cd || 4L == cd) {
            rstr = String.format("%s失败，请重试。", op);
        } else if (1L == cd) {
            rstr = String.format("%s失败，无效的或不支持的指令。", op);
        } else if (2L == cd) {
            rstr = String.format("%s失败，参数错误。", op);
        } else if (5L == cd || 255L == cd) {
            // 结果码5和255都提示印章抽离过快
            rstr = String.format("%s失败，印章抽离过快，请重试。", op);
        } else if (6L == cd) {
            rstr = String.format("%s失败，LV解析失败。", op);
        } else if (7L == cd) {
            rstr = String.format("%s失败，指令超时，请重试。", op);
        } else if (8L == cd) {
            rstr = String.format("%s失败，印章不在正确位置，请重试。", op);
        } else if (9L == cd) {
            rstr = String.format("%s失败，蓝牙通信失败，请重试。", op);
        } else {
            // Any other code is printed padded to two digits, so code 12 gives op + "失败（错误码：12）。".
            rstr = String.format("%s失败（错误码：%02d）。", op, cd);
        }

        return rstr;
    }
}
