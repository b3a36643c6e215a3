package zhl.common.request;

/**
 * The server's reply: code 0 is success; data is already read into the request's data type.
 */
public class RequestResponse {
    private final int code;
    private final String message;
    private final Object data;

    /**
     * When built by RequestExecutor the message is never null: a missing or null message becomes
     * an empty string.
     */
    public RequestResponse(int code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Null for an error code and for a reply without data; otherwise an instance of the request's
     * data type.
     */
    public Object getData() {
        return data;
    }
}
