/*
 * Caches resolved IP addresses per domain in one static map that every caller shares, and lets a
 * caller rotate through a domain's addresses. appendUnit replaces a domain's entry with a fresh
 * CacheUnit starting at the first address. Each changeIpAddr call moves the unit on to the next
 * address, and it reports when the whole list has been tried.
 */
package com.netease.utils.httpdns;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Desc: ip addr cache
 */

public class DnsCache {
    private static Map<String, CacheUnit> sMap = new HashMap<>();

    public static CacheUnit getCachedUnit(String domain) {
        return sMap.get(domain);
    }

    public static void appendUnit(String domain, String[] addrList) {
        sMap.put(domain, new CacheUnit(addrList));
    }

    public static class CacheUnit {
        String[] ipAddresses;
        int index;
        boolean usedUp;

        public CacheUnit(String[] ipAddrList) {
            ipAddresses = ipAddrList;
            index = 0;
            usedUp = false;
        }

        public String getTopIpAddr() {
            // The index wraps modulo the list size, so with three addresses and index 4 this
            // returns the address at position 1.
            return (ipAddresses == null || getIpAddrListSize() == 0) ? null : ipAddresses[(index % getIpAddrListSize())];
        }

        public boolean changeIpAddr() {
            if (!usedUp) {
                // The check runs before the increment and stays true once set. With three
                // addresses, the fourth call sees index 3 and returns true. With an empty list,
                // the first call returns true.
                usedUp = index >= getIpAddrListSize();
            }

            ++index;
            return usedUp;
        }

        public int getIpAddrListSize() {
            return ipAddresses == null ? 0 : ipAddresses.length;
        }

        @Override
        public String toString() {
            return "CacheUnit{" +
                    "index=" + index +
                    ", ipAddresses=" + Arrays.toString(ipAddresses) +
                    ", usedUp=" + usedUp +
                    '}';
        }
    }
}
