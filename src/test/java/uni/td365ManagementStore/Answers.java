/*
 * Records what a module answers through either callback interface. Keep-alive calls go through
 * invoke, which serializes the data with fastjson and appends the text, and prints it when a name
 * was given. invoke and last are synchronized because modules may answer from background threads
 * while the test thread reads.
 */
package uni.td365ManagementStore;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;

/** The host's side of a JS callback: keeps every answer as JSON text, and prints it when named. */
public class Answers implements JSCallback, UniJSCallback {
    public final List<String> list = new ArrayList<>();
    private final String printAs;

    public Answers() {
        this(null);
    }

    public Answers(String printAs) {
        this.printAs = printAs;
    }

    @Override
    public synchronized void invoke(Object data) {
        String json = JSON.toJSONString(data);
        list.add(json);
        if (printAs != null) {
            System.out.println(printAs + " -> " + json);
        }
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        // Keeping the callback alive changes nothing here. Every answer is just recorded.
        invoke(data);
    }

    /**
     * Returns null when nothing has been answered yet.
     */
    public synchronized String last() {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
