/*
 * Material category in wakes_home_data_type; a repeated code is refused and serialNum orders the
 * list, as DataTypeTest checks.
 */
package io.v.nutz.wakershome.model;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

/**
 * 资料类型
 */
@Table("wakes_home_data_type")
public class WakesHomeDataType {
    @Name
    private String id;
    @Column
    private String typeName;
    @Column
    private String code;
    /**
     * Position in the list; DataTypeTest shows new types numbered 1 and 2 in insertion order and
     * swapped by serialNumChange.
     */
    @Column
    private Integer serialNum;

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public Integer getSerialNum() {
        return serialNum;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSerialNum(Integer serialNum) {
        this.serialNum = serialNum;
    }
}
