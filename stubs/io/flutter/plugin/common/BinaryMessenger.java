// Stand-in for Flutter's BinaryMessenger. Messages pass as plain Java objects, with no codec and
// on the calling thread. The channels register a handler per name; the Dart side (the start
// example, the tests) sends to a name with send. A reply may be called more than once: the event
// channel hands each event to the reply of the "listen" message.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    public interface MessageHandler {
        void onMessage(Object message, Reply reply);
    }

    public interface Reply {
        void reply(Object reply);
    }

    private final Map<String, MessageHandler> handlers = new HashMap<>();

    public void setMessageHandler(String channel, MessageHandler handler) {
        handlers.put(channel, handler);
    }

    public void send(String channel, Object message, Reply reply) {
        // A name with no handler throws NullPointerException here, while Flutter's messenger
        // answers with a null reply.
        handlers.get(channel).onMessage(message, reply);
    }
}
