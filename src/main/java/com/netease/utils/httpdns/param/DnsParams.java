/*
 * Supplies a DNS server's base address and its query parameter names.
 */
package com.netease.utils.httpdns.param;

public interface DnsParams {
    String getIpAddr();

    String getParamDomain();

    String getParamClientIp();
}
