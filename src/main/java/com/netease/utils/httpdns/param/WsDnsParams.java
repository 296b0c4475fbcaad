package com.netease.utils.httpdns.param;

public class WsDnsParams implements DnsParams{

    @Override
    public String getIpAddr() {
        // the "httpdns.ws" system property points it elsewhere, such as a server on this machine
        return System.getProperty("httpdns.ws", "http://203.0.113.2/");
    }

    @Override
    public String getParamDomain() {
        return "ws_domain";
    }

    @Override
    public String getParamClientIp() {
        return "ws_cli_IP";
    }
}
