package com.CCMsgSdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the CC message SDK (native code, not rebuilt; it reaches no message server here).
 * Each control text it is handed comes back, in order, as a message from fetchMessage, which
 * empties the queue.
 */
public class CCMsgSdk {
    private static CCMsgSdk instance = null;
    private final List<String> messages = new ArrayList<String>();

    public static synchronized CCMsgSdk shareInstance() {
        if (instance == null) {
            instance = new CCMsgSdk();
        }
        return instance;
    }

    public synchronized int control(String info, int arg) {
        System.out.println("[CCMsgSdk] control(" + info + ", " + arg + ")");
        if (info == null) {
            return 1;
        }
        messages.add(info);
        return 0;
    }

    public synchronized List<String> fetchMessage() {
        List<String> taken = new ArrayList<String>(messages);
        messages.clear();
        return taken;
    }
}
