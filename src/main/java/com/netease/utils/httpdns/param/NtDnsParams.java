package com.netease.utils.httpdns.param;

public class NtDnsParams implements DnsParams {

    @Override
    public String getIpAddr() {
        // the "httpdns.nt" system property points it elsewhere, such as a server on this machine
        return System.getProperty("httpdns.nt", "http://203.0.113.1/");
    }

    @Override
    public String getParamDomain() {
        return "domain";
    }

    @Override
    public String getParamClientIp() {
        return "cli_IP";
    }
}
