/*
 * Holds one participant's state, filled field by field from a protocol participant entry and
 * rendered as a single readable line for logs.
 */
package com.netease.ngrtc;

import com.netease.ngrtc.nano.NGRTCProto;

public class ParticipantInfo {
    public String uid;
    public String name;
    public boolean muted;
    public boolean online;
    public long atime;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("uid:").append(uid);
        sb.append(" name:").append(name);
        sb.append(" muted:").append(muted);
        sb.append(" online:").append(online);
        sb.append(" atime:").append(atime);
        return sb.toString();
    }

    /**
     * Overwrites all five fields from the entry.
     */
    public void copyFrom(NGRTCProto.Participant pEntry){
        this.uid = pEntry.uid;
        this.name = pEntry.name;
        this.muted = pEntry.muted;
        this.online = pEntry.online;
        this.atime = pEntry.atime;
    }
}
