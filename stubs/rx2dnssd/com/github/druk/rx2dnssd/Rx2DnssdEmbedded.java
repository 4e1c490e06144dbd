// Stand-in for the rx2dnssd DNS-SD library (stubs/rx2dnssd), which is not served: JmDNS does the DNS-SD work, on loopback only. See README.
package com.github.druk.rx2dnssd;

import android.content.Context;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import java.net.Inet4Address;
import java.net.InetAddress;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class Rx2DnssdEmbedded implements Rx2Dnssd {
    private static final long LOOKUP_TIMEOUT_MS = 3000;

    public Rx2DnssdEmbedded(Context context) {}

    /** Emits each service of the type as it is found, and again as lost when it goes away. */
    @Override
    public Observable<BonjourService> browse(String regType, String domain) {
        return Observable.create(emitter -> {
            JmDNS jmdns = JmDNS.create(InetAddress.getLoopbackAddress());
            // Closing JmDNS waits on its own threads; a browse is disposed on the main thread.
            emitter.setCancellable(() -> new Thread(() -> close(jmdns)).start());
            jmdns.addServiceListener(regType + domain, new ServiceListener() {
                @Override
                public void serviceAdded(ServiceEvent event) {
                    emitter.onNext(new BonjourService(event, false));
                }

                @Override
                public void serviceRemoved(ServiceEvent event) {
                    emitter.onNext(new BonjourService(event, true));
                }

                @Override
                public void serviceResolved(ServiceEvent event) {}
            });
        });
    }

    /** Adds the host name and port from the service's SRV answer. */
    @Override
    public ObservableTransformer<BonjourService, BonjourService> resolve() {
        return upstream -> upstream.concatMapMaybe(service -> lookUp(service, info -> {
            service.hostname = info.getServer();
            service.port = info.getPort();
            return true;
        }));
    }

    /** Adds the IPv4 address from the host's A answer. */
    @Override
    public ObservableTransformer<BonjourService, BonjourService> queryRecords() {
        return upstream -> upstream.concatMapMaybe(service -> lookUp(service, info -> {
            Inet4Address[] addresses = info.getInet4Addresses();
            if (addresses.length > 0) {
                service.inet4Address = addresses[0];
            }
            return addresses.length > 0;
        }));
    }

    /** A lost service goes on as it is; a found one once its answer is read, and not at all without one. */
    private static Maybe<BonjourService> lookUp(BonjourService service, Predicate<ServiceInfo> read) {
        if (service.isLost()) {
            return Maybe.just(service);
        }
        return Maybe.fromCallable(() -> {
            ServiceEvent event = service.event;
            ServiceInfo info = event.getDNS().getServiceInfo(event.getType(), event.getName(), LOOKUP_TIMEOUT_MS);
            return info != null && read.test(info) ? service : null;
        }).subscribeOn(Schedulers.io()).onErrorComplete();
    }

    private static void close(JmDNS jmdns) {
        try {
            jmdns.close();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }
}
