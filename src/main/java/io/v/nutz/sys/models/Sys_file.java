/*
 * Attachment record in sys_file, plus a column adaptor that stores a whole List<Sys_file> as one
 * JSON text column in other entities.
 */
package io.v.nutz.sys.models;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.jdbc.ValueAdaptor;
import org.nutz.json.Json;
import org.nutz.json.JsonFormat;

/**
 * 附件，filepath 为 FTP 服务器上的路径
 */
@Table("sys_file")
public class Sys_file {
    @Name
    private String id;
    @Column
    private String filename;
    @Column
    private String filepath;

    public String getId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    public String getFilepath() {
        return filepath;
    }

    /**
     * 附件列表字段以 JSON 文本保存，空值读作空列表
     */
    public static class ListAdaptor implements ValueAdaptor {
        public Object get(ResultSet rs, String colName) throws SQLException {
            String json = rs.getString(colName);
            // A NULL column reads as an empty, mutable list rather than null, so callers can
            // iterate without a check.
            return json == null ? new ArrayList<>() : Json.fromJsonAsList(Sys_file.class, json);
        }

        public void set(PreparedStatement stat, Object obj, int index) throws SQLException {
            // A null list is written as SQL NULL, which reads back as an empty list; other lists
            // are written as tidy JSON.
            stat.setString(index, obj == null ? null : Json.toJson(obj, JsonFormat.tidy()));
        }
    }
}
