// Stand-in for the OpenVPN engine's status hub, which no registry here serves. Without the engine, a run
// or a test reports states and byte totals; the listeners are told.
package de.blinkt.openvpn.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public enum ConnectionStatus {LEVEL_NOTCONNECTED, LEVEL_CONNECTING, LEVEL_CONNECTED}

    public interface StatusListener {
        void stateReported(String state, ConnectionStatus level);

        void byteCountReported(long in, long out, long diffIn, long diffOut);
    }

    /** CONNECTING, TCP_CONNECT, WAIT, AUTH, GET_CONFIG, ASSIGN_IP, ADD_ROUTES, CONNECTED, RECONNECTING, ... */
    public static String currentState = "DISCONNECTED";

    private static final List<StatusListener> listeners = new CopyOnWriteArrayList<>();
    private static long lastIn, lastOut;

    public static void addStatusListener(StatusListener listener) {
        listeners.add(listener);
    }

    public static void removeStatusListener(StatusListener listener) {
        listeners.remove(listener);
    }

    public static void reportState(String state, ConnectionStatus level) {
        currentState = state;
        for (StatusListener listener : listeners) {
            listener.stateReported(state, level);
        }
    }

    public static void reportByteCount(long in, long out) {
        long diffIn = in - lastIn, diffOut = out - lastOut;
        lastIn = in;
        lastOut = out;
        for (StatusListener listener : listeners) {
            listener.byteCountReported(in, out, diffIn, diffOut);
        }
    }
}
