// Stand-in for Flutter's MethodChannel: a MethodCall sent to the channel's name reaches the
// handler, and the handler's Result goes back to the sender's reply.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /**
     * Only success is offered, while Flutter's Result also has error and notImplemented.
     */
    public interface Result {
        void success(Object result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, (message, reply) ->
                handler.onMethodCall((MethodCall) message, reply::reply));
    }
}
