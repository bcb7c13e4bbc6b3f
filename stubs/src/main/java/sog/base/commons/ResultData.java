/* Stand-in for the maker's sog.base.commons library (not served by any registry): the JSON body of every answer. */
package sog.base.commons;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResultData {
    private String code;
    private String msg;
    private Object data;

    public static ResultData success() {
        return success(null);
    }

    public static ResultData success(Object data) {
        return new ResultData("SUCCESS", "成功", data);
    }

    public static ResultData fail(String msg) {
        return fail("FAIL", msg);
    }

    public static ResultData fail(String code, String msg) {
        return build(code, msg);
    }

    public static ResultData error(String msg) {
        return build("ERROR", msg);
    }

    public static ResultData build(String code, String msg) {
        return new ResultData(code, msg, null);
    }
}
