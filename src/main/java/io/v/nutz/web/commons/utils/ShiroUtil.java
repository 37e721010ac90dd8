/*
 * Reads properties of the current Shiro subject's principal by reflection through Mirror, so any
 * principal type with id and loginname properties works.
 */
package io.v.nutz.web.commons.utils;

import org.apache.shiro.SecurityUtils;
import org.nutz.lang.Mirror;

/**
 * 读取当前登录用户(Shiro principal)的属性
 */
public class ShiroUtil {

    public static Object getPrincipalProperty(String name) {
        Object principal = SecurityUtils.getSubject().getPrincipal();
        // When no one is signed in, the principal is null and each getter returns null without
        // reading any property.
        return principal == null ? null : Mirror.me(principal).getValue(principal, name);
    }

    public static String getUserId() {
        // The cast requires the id property to hold a String.
        return (String) getPrincipalProperty("id");
    }

    public static String getPlatformUid() {
        return getUserId();
    }

    public static String getPlatformLoginname() {
        return (String) getPrincipalProperty("loginname");
    }
}
