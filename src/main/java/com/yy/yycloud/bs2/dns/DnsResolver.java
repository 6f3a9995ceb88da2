package com.yy.yycloud.bs2.dns;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves a host name to the addresses that requests connect to.
 */
public class DnsResolver {

    /**
     * Returns a new, modifiable list of the host's IPv4 addresses from the system resolver.
     */
    public List<String> resolve(String host) throws UnknownHostException {
        List<String> addresses = new ArrayList<String>();
        // Throws UnknownHostException when the name does not resolve at all.
        for (InetAddress address : InetAddress.getAllByName(host)) {
            // IPv6 addresses are dropped, so a host with only IPv6 addresses gives an empty list,
            // not an exception.
            if (address instanceof Inet4Address) {
                addresses.add(address.getHostAddress());
            }
        }
        return addresses;
    }
}
