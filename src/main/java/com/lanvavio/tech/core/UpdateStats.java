package com.lanvavio.tech.core;

/**
 * Declares one callback that receives an OpenVpnService and a VPNConnector.
 */
public interface UpdateStats {
    void updateUIStats(OpenVpnService s, VPNConnector mConn);
}
