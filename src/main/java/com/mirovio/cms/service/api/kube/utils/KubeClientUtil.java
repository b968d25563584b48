package com.mirovio.cms.service.api.kube.utils;

import com.mirovio.cms.service.api.kube.helper.ClusterInfo;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.util.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Builds Kubernetes API clients.
 */
public final class KubeClientUtil {

    private KubeClientUtil() {
    }

    /**
     * A local cluster gets the default client (KUBECONFIG, ~/.kube/config, or in-cluster); an
     * external one is reached through its kubeconfig file.
     */
    public static ApiClient getClient(ClusterInfo clusterInfo) throws IOException {
        return clusterInfo.isLocal() ? Config.defaultClient() : Config.fromConfig(clusterInfo.getKubeConfig());
    }

    /**
     * The namespace this program runs in: the service account's namespace, else "default".
     */
    public static String getNamespace() throws IOException {
        if (new File(Config.SERVICEACCOUNT_NAMESPACE_PATH).exists()) {
            return new String(Files.readAllBytes(Paths.get(Config.SERVICEACCOUNT_NAMESPACE_PATH)), StandardCharsets.UTF_8).trim();
        }
        return "default";
    }
}
