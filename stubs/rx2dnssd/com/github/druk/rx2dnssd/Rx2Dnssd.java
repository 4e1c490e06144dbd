// Stand-in for the rx2dnssd DNS-SD library (stubs/rx2dnssd), which is not served: JmDNS does the DNS-SD work, on loopback only. See README.
package com.github.druk.rx2dnssd;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;

public interface Rx2Dnssd {
    Observable<BonjourService> browse(String regType, String domain);
    ObservableTransformer<BonjourService, BonjourService> resolve();
    ObservableTransformer<BonjourService, BonjourService> queryRecords();
}
