package com.netease.utils.httpdns.param;

public class WsDnsParams implements DnsParams{

    @Override
    public String getIpAddr() {
        return "http://203.0.113.2/";
    }

    @Override
    public String getParamDomain() {
        return "ws_domain";
    }

    @Override
    public String getParamClip() {
        return "ws_cli_IP";
    }
}
