// Stand-in for the rx2dnssd DNS-SD library (stubs/rx2dnssd), which is not served: JmDNS does the DNS-SD work, on loopback only. See README.
package com.github.druk.rx2dnssd;

import java.net.Inet4Address;
import javax.jmdns.ServiceEvent;

public class BonjourService {
    final ServiceEvent event;
    private final boolean lost;
    String hostname;
    int port;
    Inet4Address inet4Address;

    BonjourService(ServiceEvent event, boolean lost) {
        this.event = event;
        this.lost = lost;
    }

    public String getServiceName() {
        return event.getName();
    }

    public Inet4Address getInet4Address() {
        return inet4Address;
    }

    public boolean isLost() {
        return lost;
    }

    @Override
    public String toString() {
        return "BonjourService{serviceName='" + getServiceName() + "', regType='" + event.getType() + "', hostname='"
                + hostname + "', port=" + port + ", inet4Address=" + inet4Address + ", lost=" + lost + "}";
    }
}
