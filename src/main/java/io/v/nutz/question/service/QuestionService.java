/*
 * Quiz service contract made of paging and raw-SQL helpers, a calendar-day comparison, and answer
 * saving. listEntity maps rows onto an entity class and is what the raffle job uses to load users.
 * listMap returns each row as a map.
 */
package io.v.nutz.question.service;

import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.question.model.Question;
import io.v.nutz.question.model.Question_reply;

import java.util.List;

import org.nutz.dao.sql.Sql;
import org.nutz.lang.util.NutMap;

public interface QuestionService extends BaseService<Question> {

    Pagination list(PageForm pageForm, Sql sql);

    List<NutMap> listMap(Sql sql);

    <T> List<T> listEntity(Sql sql, Class<T> klass);

    /**
     * 开始和结束时间(毫秒)是否在同一天
     */
    boolean isSameDay(Long startTime, Long endTime);

    /**
     * 保存当前用户的作答; isSave 为 true 时交卷: 结束本次抽题并记录成绩
     */
    void saveAnswer(Question_reply[] replies, String questionId, Boolean isSave, Integer takeTime);
}
