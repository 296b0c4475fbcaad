package com.netease.utils.httpdns.param;

public class NtDnsParams implements DnsParams {

    @Override
    public String getIpAddr() {
        return "http://203.0.113.1/";
    }

    @Override
    public String getParamDomain() {
        return "domain";
    }

    @Override
    public String getParamClip() {
        return "cli_IP";
    }
}
