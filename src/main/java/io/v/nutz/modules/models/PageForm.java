/*
 * Paging and keyword input; when a caller sets nothing, the defaults give page 1 of 10 rows.
 */
package io.v.nutz.modules.models;

import java.io.Serializable;

import lombok.Data;

/**
 * 分页参数
 */
@Data
public class PageForm implements Serializable {
    private Integer pageNumber = 1;
    private Integer pageSize = 10;
    private String searchKeyword;
}
