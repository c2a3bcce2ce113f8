// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.common.api;

/** A service response: success, code, message and the data. */
public class HrApiResponse<T> {
    private boolean success;
    private String code;
    private String message;
    private T data;

    private HrApiResponse() {
    }

    public static <T> HrApiResponse<T> success(T data) {
        HrApiResponse<T> r = new HrApiResponse<>();
        r.success = true;
        r.code = "200";
        r.data = data;
        return r;
    }

    public static <T> HrApiResponse<T> fail(String message) {
        HrApiResponse<T> r = new HrApiResponse<>();
        r.code = "500";
        r.message = message;
        return r;
    }

    public boolean isSuccess() { return success; }
    public String getCode() { return code; }
    public String getMessage() { return message; }
    public T getData() { return data; }
}
