package com.mirovio.cms.service.api.kube.helper;

/**
 * Cluster types as the "type" field of cms-ct-info.json names them.
 */
public enum ClusterType {
    LOCAL("local");

    private final String val;

    ClusterType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
