/*
 * Generic CRUD service for replies; it adds nothing to BaseService.
 */
package io.v.nutz.question.service;

import cn.wizzer.framework.base.service.BaseService;
import io.v.nutz.question.model.Question_reply;

public interface QuestionReplyService extends BaseService<Question_reply> {
}
