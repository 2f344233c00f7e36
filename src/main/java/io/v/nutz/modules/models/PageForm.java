/*
 * Paging and keyword form; requests that bind nothing default to page 1 with 10 rows.
 */
package io.v.nutz.modules.models;

public class PageForm {
    private int pageNumber = 1;
    private int pageSize = 10;
    private String searchKeyword;

    public int getPageNumber() {
        return pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public String getSearchKeyword() {
        return searchKeyword;
    }
}
