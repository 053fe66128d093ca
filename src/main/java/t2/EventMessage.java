/*
 * Carries a map of parameters; the map is stored and returned as given, not copied.
 */
package t2;

import java.util.Map;

/**
 * RxBus 上的消息，内容在 params 里
 */
public class EventMessage {

    final Map<String, Object> params;

    public EventMessage(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
