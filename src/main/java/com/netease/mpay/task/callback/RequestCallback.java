package com.netease.mpay.task.callback;

/** The result of an account task. */
public interface RequestCallback<T> {
    void onSuccess(T result);

    void onFailure(ErrorType type, String message);

    enum ErrorType {
        /** The request may be tried again as it is. */
        ERR_RETRY,
        /** The server refused the request, such as a wrong code. */
        ERR_SERVER,
        /** The user's session is over. */
        ERR_LOGOUT
    }
}
