/*
 * Task service that IoC builds with the bean named dao passed to the constructor; all of its data
 * access comes from BaseServiceImpl.
 */
package io.v.nutz.sys.services.impl;

import cn.wizzer.framework.base.service.BaseServiceImpl;
import io.v.nutz.sys.models.Sys_task;
import io.v.nutz.sys.services.SysTaskService;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class SysTaskServiceImpl extends BaseServiceImpl<Sys_task> implements SysTaskService {
    public SysTaskServiceImpl(Dao dao) {
        super(dao);
    }
}
