/*
 * Callback that NetUtil.doHttpReq uses to handle a response's headers, status code and body.
 */
package com.netease.utils.network;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface NetworkDealer<T> {
    public void processHeader(Map<String, List<String>> headers, int respCode);
    public T processContent(InputStream is) throws Exception;
}
