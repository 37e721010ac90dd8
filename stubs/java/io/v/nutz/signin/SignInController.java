/*
 * Stand-in for the sign-in service: the login page, which lists the pages once signed in (also at /,
 * where Shiro's form filter sends a person after sign-in). The filter (authc on /user/login) signs in
 * what the form posts and sends a wrong password back here; /user/logout signs out.
 */
package io.v.nutz.signin;

import org.apache.shiro.SecurityUtils;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
public class SignInController {

    @At({"/user/login", "/"})
    @Ok("beetl:/user/login.html")
    public boolean login() {
        return SecurityUtils.getSubject().isAuthenticated();
    }
}
