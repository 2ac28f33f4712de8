/*
 * Holds at most one Dart listener at a time and forwards each send to it: registerWith binds a new
 * handler to the channel, onListen and onCancel swap the sink, and send reads it.
 */
package com.velnovex.flutterimagefinder.plugin;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

/**
 * Streams scan output to Dart. The sink is the one Dart hands over when it listens, and it is
 * dropped when Dart cancels, so events sent with no listener are discarded.
 */
public class EventChannelPlugin implements EventChannel.StreamHandler {
    public static final String CHANNEL = "com.velnovex.flutterimagefinder/event_channel";
    private EventChannel.EventSink eventSink;

    public static EventChannelPlugin registerWith(BinaryMessenger messenger) {
        EventChannelPlugin plugin = new EventChannelPlugin();
        new EventChannel(messenger, CHANNEL).setStreamHandler(plugin);
        return plugin;
    }

    public void send(Object params) {
        // A send before onListen or after onCancel does nothing; ScanTest checks that nothing
        // reaches Dart once it cancels.
        if (eventSink != null) {
            eventSink.success(params);
        }
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }
}
