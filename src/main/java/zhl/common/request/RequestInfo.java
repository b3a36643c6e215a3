package zhl.common.request;

import java.lang.reflect.Type;

/**
 * One request to the app's server: its type number, its parameters in order, and the type that
 * the reply's data is read into (null leaves it as plain lists and maps).
 */
public class RequestInfo {
    private final int type;
    private final Object[] params;
    private final Type dataType;

    public RequestInfo(int type, Type dataType, Object... params) {
        this.type = type;
        this.dataType = dataType;
        // An explicit null array becomes an empty one, so the body always carries "params":[] and
        // the cache key stays stable.
        this.params = params == null ? new Object[0] : params;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns the array itself, so a change made before the worker sends it alters the request.
     */
    public Object[] getParams() {
        return params;
    }

    public Type getDataType() {
        return dataType;
    }
}
