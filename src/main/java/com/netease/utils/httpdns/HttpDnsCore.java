/*
 * Resolves a domain to IP addresses by querying an HTTP DNS server and storing the answer in
 * DnsCache. initialize should run first so the local address can be sent as the client-IP query
 * parameter. reqIpAddrs picks a provider's parameter set by domain, builds a GET URL and passes a
 * NetworkDealer to NetUtil.doHttpReq. The dealer parses the body and fills the cache.
 */
package com.netease.utils.httpdns;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.netease.utils.Code;
import com.netease.utils.httpdns.param.DnsParams;
import com.netease.utils.httpdns.param.NtDnsParams;
import com.netease.utils.httpdns.param.WsDnsParams;
import com.netease.utils.network.NetUtil;
import com.netease.utils.network.NetworkDealer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Desc: DNS Core
 */

public class HttpDnsCore {
    private static final String TAG = "HttpDnsCore";
    private static final DnsParams NT_DNS_PARAMS = new NtDnsParams();
    private static final DnsParams WS_DNS_PARAMS = new WsDnsParams();
    private static String sLocalIpAddress;

    public static void initialize(Context context) {
        // The lookup runs only while no address is stored yet, so later calls keep the first
        // non-empty result.
        if (TextUtils.isEmpty(sLocalIpAddress)) {
            sLocalIpAddress = NetUtil.getLocalIpAddress(context);
        }
    }

    private static DnsParams getDnsParam(String domain) {
        // Domains containing "gdl" or "gph" use the WS parameter names and server; all others use
        // the NT set.
        if (domain.contains("gdl") || domain.contains("gph")) {
            return WS_DNS_PARAMS;
        } else {
            return NT_DNS_PARAMS;
        }
    }

    /**
     * Synchronized, so requests run one at a time.
     */
    public static synchronized int reqIpAddrs(String domain) {
        int result = 0;
        // A domain that is already cached returns Success without any network request. A null or
        // empty domain returns InvalidDomain.
        if (DnsCache.getCachedUnit(domain) != null) {
            return Code.Success;
        } else if (TextUtils.isEmpty(domain)) {
            return Code.InvalidDomain;
        }

        // The scheme is removed because only the host part goes into the query.
        if (domain.startsWith("http://")) {
            domain = domain.substring("http://".length());
        }

        if (domain.startsWith("https://")) {
            domain = domain.substring("https://".length());
        }

        final String finalDomain = domain;
        DnsParams dnsParams = getDnsParam(domain);
        StringBuilder headUrl = new StringBuilder(dnsParams.getIpAddr());
        // Adds a slash so the query always starts as "/?". For example, with NT params and "a.com"
        // the URL ends in "/?domain=a.com".
        if (!dnsParams.getIpAddr().endsWith("/")) {
            headUrl.append("/");
        }

        headUrl.append("?")
                .append(dnsParams.getParamDomain()).append("=")
                .append(domain);

        // The client-IP parameter is added only when initialize obtained a non-empty local
        // address.
        if (!TextUtils.isEmpty(sLocalIpAddress)) {
            headUrl.append("&").append(dnsParams.getParamClientIp()).append("=").append(sLocalIpAddress);
        }

        NetworkDealer<Boolean> networkDealer = new NetworkDealer<Boolean>() {

            @Override
            public void processHeader(Map<String, List<String>> headers, int respCode) {

            }

            @Override
            public Boolean processContent(InputStream is) throws Exception {
                InputStreamReader isr = new InputStreamReader(is, "utf-8");
                BufferedReader bufferedReader = new BufferedReader(isr);

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }

                String resp = sb.toString();
                Log.d(TAG, "resp= " + resp);
                // With an empty body the dealer returns false and nothing is cached.
                if (TextUtils.isEmpty(resp)) {
                    return false;
                }

                // entries are separated by "</br>", the first token of each entry is the ip
                List<String> ipAddrList = new LinkedList<>();
                // For example, "A x</br>B y" gives the list [A, B].
                String[] respSlices = resp.split("</br>");

                for (String slice : respSlices) {
                    ipAddrList.add(slice.split(" ")[0]);
                }

                Log.d(TAG, "ips= " + ipAddrList);

                if (!ipAddrList.isEmpty()) {
                    String[] ipAddrArr = new String[ipAddrList.size()];
                    int index = 0;
                    for (String ip : ipAddrList) {
                        ipAddrArr[index++] = ip;
                    }
                    // Stored under the domain without its scheme. Any earlier unit for that domain
                    // is replaced.
                    DnsCache.appendUnit(finalDomain, ipAddrArr);
                }

                // Returns true even when no entries were parsed and nothing was cached.
                return true;
            }
        };

        try {
            result = NetUtil.doHttpReq(headUrl.toString(), null, "GET", null, networkDealer);
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException from the request is reported as LinkError.
            result = Code.LinkError;
        }

        return result;
    }
}
