/*
 * Turns HTML into trimmed plain text; tags are stripped before entities are unescaped, and null
 * stays null.
 */
package io.v.nutz.base.utils;

import cn.hutool.http.HtmlUtil;

public class Html2Text {

    /**
     * 去掉 HTML 标签并还原转义字符
     */
    public static String toPlainText(String html) {
        return html == null ? null : HtmlUtil.unescape(HtmlUtil.cleanHtmlTag(html)).trim();
    }
}
