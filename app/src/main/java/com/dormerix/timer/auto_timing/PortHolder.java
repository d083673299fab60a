package com.dormerix.timer.auto_timing;

import com.dormerix.timer.Logger;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shares one serial port per path. Each open port has one data listener, which hands every event
 * to the timing interfaces subscribed to that path; they read the bytes themselves.
 */
public final class PortHolder {
    static private final PortHolder instance = new PortHolder();

    private final Map<String, SerialPort> ports = new HashMap<>();
    private final Map<String, List<TimingInterface>> subscribers = new HashMap<>();

    private PortHolder() {
    }

    static public PortHolder getInstance() {
        return instance;
    }

    /**
     * The port held for the path, or null.
     */
    public synchronized SerialPort get(String path) {
        if (path == null) {
            return null;
        }
        return ports.get(path);
    }

    /**
     * The port held for the path, or a new (closed) one that is held from now on. Throws
     * SerialPortInvalidPortException for a path the library cannot use.
     */
    public synchronized SerialPort getOrCreate(String path) {
        SerialPort port = ports.get(path);
        if (port == null) {
            port = SerialPort.getCommPort(path);
            ports.put(path, port);
        }
        return port;
    }

    /**
     * Hands the port's events to the interface. Subscribing twice does nothing; the port's
     * listener is added with the first subscriber.
     */
    public synchronized void subscribeToPort(String path, TimingInterface timingInterface) {
        SerialPort port = ports.get(path);
        if (port == null) {
            Logger.log("PortHolder", "No port to subscribe to: " + path);
            return;
        }
        List<TimingInterface> list = subscribers.get(path);
        if (list == null) {
            List<TimingInterface> fanOut = new CopyOnWriteArrayList<>();
            list = fanOut;
            subscribers.put(path, list);
            port.addDataListener(new SerialPortDataListener() {
                @Override
                public int getListeningEvents() {
                    return SerialPort.LISTENING_EVENT_DATA_AVAILABLE | SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
                }

                @Override
                public void serialEvent(SerialPortEvent event) {
                    for (TimingInterface ti : fanOut) {
                        ti.handleSerialEvent(event);
                    }
                }
            });
        }
        if (!list.contains(timingInterface)) {
            list.add(timingInterface);
        }
    }

    /**
     * Closes the port and forgets it with its subscribers.
     */
    public void releasePort(String path) {
        SerialPort port;
        synchronized (this) {
            port = ports.remove(path);
            subscribers.remove(path);
        }
        if (port != null) {
            port.removeDataListener();
            port.closePort();
        }
    }

    /**
     * After a lost link: forgets the port and its subscribers so the next getOrCreate makes a
     * fresh one. Runs on the library's event thread, so the port is closed on a thread of its own
     * rather than waited for here.
     */
    public void detachAndForget(String path) {
        SerialPort port;
        synchronized (this) {
            port = ports.remove(path);
            subscribers.remove(path);
        }
        if (port != null) {
            Thread closer = new Thread(() -> {
                port.removeDataListener();
                port.closePort();
            }, "serial-port-release");
            closer.setDaemon(true);
            closer.start();
        }
    }
}
