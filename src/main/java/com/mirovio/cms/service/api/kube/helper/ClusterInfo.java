package com.mirovio.cms.service.api.kube.helper;

/**
 * One cluster of cms-ct-info.json. An external cluster is reached through its kubeconfig file.
 */
public class ClusterInfo {
    private final String name;
    private final String type;
    private final String kubeConfig;

    public ClusterInfo(String name, String type, String kubeConfig) {
        this.name = name;
        this.type = type;
        this.kubeConfig = kubeConfig;
    }

    public String getName() {
        return name;
    }

    public boolean isLocal() {
        return ClusterType.LOCAL.getVal().equals(type);
    }

    public String getKubeConfig() {
        return kubeConfig;
    }
}
