package zhl.common.request;

/**
 * Called on the main thread: a reply from the server (which may carry an error code), or a failure
 * to get one.
 */
public interface RequestCallback {
    /**
     * Also called for replies with a nonzero code, so check RequestResponse.isSuccess.
     */
    void onRequestSuccess(RequestInfo request, RequestResponse response);

    void onRequestFailure(RequestInfo request, String message);
}
