/*
 * Generic CRUD service for stored tasks; it adds nothing to BaseService.
 */
package io.v.nutz.sys.services;

import cn.wizzer.framework.base.service.BaseService;
import io.v.nutz.sys.models.Sys_task;

public interface SysTaskService extends BaseService<Sys_task> {
}
