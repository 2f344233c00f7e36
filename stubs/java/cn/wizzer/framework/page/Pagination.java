/*
 * Stand-in for the NutzWk framework's Pagination (not served by any registry):
 * one page of a query with its total, as the handlers answer it.
 */
package cn.wizzer.framework.page;

import java.util.List;

public class Pagination {
    private int pageNo;
    private int pageSize;
    private long totalCount;
    private List<?> list;

    public Pagination(int pageNo, int pageSize, long totalCount, List<?> list) {
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        this.totalCount = totalCount;
        this.list = list;
    }
}
