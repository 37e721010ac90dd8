/*
 * Starts the NutzBoot application from main. As an IoC bean it also creates the tables for the
 * entity classes in this package once the Dao has been injected.
 */
package io.v.nutz;

import org.nutz.boot.NbApp;
import org.nutz.dao.Dao;
import org.nutz.dao.util.Daos;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.adaptor.WhaleAdaptor;
import org.nutz.mvc.annotation.AdaptBy;
import org.nutz.mvc.annotation.Fail;

/**
 * 启动类, 同时是 Nutz.Mvc 的主模块: 表单和 JSON 请求都由 WhaleAdaptor 适配, 出错时回应 500
 */
@IocBean(create = "init")
@AdaptBy(type = WhaleAdaptor.class)
@Fail("http:500")
public class MainLauncher {

    @Inject
    private Dao dao;

    public static void main(String[] args) throws Exception {
        new NbApp().setArgs(args).run();
    }

    /**
     * Runs after injection because create = "init" names it; the false argument asks
     * createTablesInPackage not to drop tables that already exist.
     */
    public void init() {
        // 按实体类建表
        Daos.createTablesInPackage(dao, MainLauncher.class.getPackage().getName(), false);
    }
}
