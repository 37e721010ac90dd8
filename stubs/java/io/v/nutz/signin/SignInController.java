/*
 * Stand-in for the sign-in service: the login page. Shiro's form filter (authc on /user/login)
 * signs in what the form posts and sends a wrong password back here; /user/logout signs out.
 */
package io.v.nutz.signin;

import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
public class SignInController {

    @At("/user/login")
    @Ok("beetl:/user/login.html")
    public void login() {
    }
}
