/*
 * Wraps CoreV1Api for one ApiClient to read a ConfigMap and to change it with a JSON Patch. patch
 * joins the given operation strings into one JSON array and sends it through PatchUtils, which
 * sends the call with the JSON Patch format.
 */
package com.mirovio.cms.service.api.kube.service.impl;

import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1ConfigMap;
import io.kubernetes.client.util.PatchUtils;

import java.util.List;

/**
 * Reads and patches ConfigMaps.
 */
public class KubeConfigMapService {
    private final ApiClient client;
    private final CoreV1Api api;

    public KubeConfigMapService(ApiClient client) {
        // The client is kept because PatchUtils needs it alongside the call it builds.
        this.client = client;
        this.api = new CoreV1Api(client);
    }

    public V1ConfigMap read(String name, String namespace) throws ApiException {
        // execute sends the request; an error status from the API server surfaces as ApiException.
        return api.readNamespacedConfigMap(name, namespace).execute();
    }

    /**
     * Applies the JSON Patch operations as one array.
     */
    public V1ConfigMap patch(String name, String namespace, List<String> operations) throws ApiException {
        // Each entry must be one JSON Patch operation object; two entries a and b give "[a,b]",
        // and an empty list gives "[]".
        V1Patch body = new V1Patch("[" + String.join(",", operations) + "]");
        return PatchUtils.patch(V1ConfigMap.class, () -> api.patchNamespacedConfigMap(name, namespace, body).buildCall(null),
                V1Patch.PATCH_FORMAT_JSON_PATCH, client);
    }
}
