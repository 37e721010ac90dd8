/*
 * Stand-in for the sign-in service: a plain Shiro realm over the rows of sys_user (staff: role
 * sysadmin and every permission) and user (H5 users: no role or permission). The password is kept
 * as a SHA-256 hex digest; the signed-in row is the principal that ShiroUtil reads.
 */
package io.v.nutz.signin;

import io.v.nutz.modules.models.User;
import io.v.nutz.sys.models.Sys_user;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(name = "shiroRealm")
public class SignInRealm extends AuthorizingRealm {

    @Inject
    private Dao dao;

    public SignInRealm() {
        setCredentialsMatcher(new HashedCredentialsMatcher("SHA-256"));
    }

    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
        Cnd cnd = Cnd.where("loginname", "=", ((UsernamePasswordToken) token).getUsername());
        Sys_user staff = dao.fetch(Sys_user.class, cnd);
        if (staff != null) {
            return new SimpleAuthenticationInfo(staff, staff.getPassword(), getName());
        }
        User user = dao.fetch(User.class, cnd);
        if (user == null) {
            throw new UnknownAccountException();
        }
        return new SimpleAuthenticationInfo(user, user.getPassword(), getName());
    }

    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        if (principals.getPrimaryPrincipal() instanceof Sys_user) {
            info.addRole("sysadmin");
            info.addStringPermission("*");
        }
        return info;
    }
}
