/*
 * Reply service that IoC builds with the bean named dao passed to the constructor; all of its data
 * access comes from BaseServiceImpl.
 */
package io.v.nutz.question.service.impl;

import cn.wizzer.framework.base.service.BaseServiceImpl;
import io.v.nutz.question.model.Question_reply;
import io.v.nutz.question.service.QuestionReplyService;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class QuestionReplyServiceImpl extends BaseServiceImpl<Question_reply> implements QuestionReplyService {
    public QuestionReplyServiceImpl(Dao dao) {
        super(dao);
    }
}
