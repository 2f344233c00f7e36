/*
 * Uniform response body: code 0 with a default success message and optional data, or code -1 with
 * a message and no data.
 */
package io.v.nutz.base.result;

public class Result {
    private int code;
    private String msg;
    private Object data;

    public Result(int code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static Result success() {
        return success(null);
    }

    public static Result success(Object data) {
        return new Result(0, "操作成功", data);
    }

    public static Result error() {
        return error("操作失败");
    }

    public static Result error(String msg) {
        return new Result(-1, msg, null);
    }
}
