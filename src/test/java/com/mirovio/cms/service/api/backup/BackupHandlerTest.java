/*
 * Tests BackupHandler against two fabric8 Kubernetes API mocks in CRUD mode. One is the local
 * cluster, reached through the kubeconfig that KUBECONFIG names; the other is the external cluster
 * "ext", reached through a kubeconfig that startCluster writes. Each cluster starts with the same
 * two cronjobs and the same backup-setting ConfigMap. The ct-info file lists the two clusters and
 * their types. Both clusters are started once and shared by all the tests, and each test changes
 * different fields, so no test depends on another's changes.
 */
package com.mirovio.cms.service.api.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.fabric8.kubernetes.api.model.ConfigMapBuilder;
import io.fabric8.kubernetes.api.model.batch.v1.CronJobBuilder;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.mockwebserver.Context;
import io.fabric8.mockwebserver.MockWebServer;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two Kubernetes API mocks: the local cluster (reached through KUBECONFIG, which the build sets)
 * and the external cluster "ext" (through its kubeconfig under /opt/ssl/client/ct).
 */
class BackupHandlerTest {
    /**
     * The ct-info file written here names the clusters and their types, local and external.
     */
    private static final Path CT_INFO = Paths.get("/opt/tandbergtv/cms/conf/ct/cms-ct-info.json");
    private static final Path EXT_KUBECONFIG = Paths.get("/opt/ssl/client/ct/ext.cms_common_kubeconfig");
    private static final String CONFIG_MAP = "cms-common-backup-restore-configmap";
    private static KubernetesMockServer local;
    private static KubernetesMockServer external;

    @BeforeAll
    static void startClusters() throws IOException {
        // KUBECONFIG must be set in the environment, or Paths.get fails on null before any test
        // runs.
        local = startCluster(Paths.get(System.getenv("KUBECONFIG")));
        external = startCluster(EXT_KUBECONFIG);
        Files.createDirectories(CT_INFO.getParent());
        Files.writeString(CT_INFO, "{\"ct-info\": [{\"name\": \"main\", \"type\": \"local\"}, {\"name\": \"ext\", \"type\": \"external\"}]}");
    }

    private static KubernetesMockServer startCluster(Path kubeconfig) throws IOException {
        KubernetesMockServer server = new KubernetesMockServer(new Context(), new MockWebServer(), new HashMap<>(),
                new KubernetesCrudDispatcher(), false);
        // Port 0 picks a free port, which is then written into the kubeconfig.
        server.init(InetAddress.getByName("127.0.0.1"), 0);
        Files.createDirectories(kubeconfig.getParent());
        // A minimal kubeconfig with one cluster, one token user and one context, so a client built
        // from it reaches this mock.
        Files.writeString(kubeconfig, "apiVersion: v1\nkind: Config\ncurrent-context: c\n"
                + "clusters: [{name: c, cluster: {server: 'http://127.0.0.1:" + server.getPort() + "'}}]\n"
                + "users: [{name: u, user: {token: t}}]\ncontexts: [{name: c, context: {cluster: c, user: u}}]\n");
        KubernetesClient client = server.createClient();
        // Both cronjobs start with the schedule "0 1 * * *" and are not suspended, which is the
        // baseline the tests compare with.
        for (String name : new String[] {"cms-pg-fullbackup", "cms-backup"}) {
            client.batch().v1().cronjobs().inNamespace("default").resource(new CronJobBuilder().withNewMetadata().withName(name)
                    .endMetadata().withNewSpec().withSchedule("0 1 * * *").withSuspend(false).withNewJobTemplate()
                    .endJobTemplate().endSpec().build()).create();
        }
        // The backup settings are stored as YAML text under one data key; the handler edits single
        // keys inside that text.
        client.configMaps().inNamespace("default").resource(new ConfigMapBuilder().withNewMetadata().withName(CONFIG_MAP)
                .endMetadata().addToData("backup_setting.yaml", "full_retention: 7\nretention: 7\nlabel: 'nightly'\n").build()).create();
        return server;
    }

    @AfterAll
    static void stopClusters() throws IOException {
        local.destroy();
        external.destroy();
        Files.deleteIfExists(CT_INFO);
        Files.deleteIfExists(EXT_KUBECONFIG);
    }

    private static String schedule(KubernetesMockServer cluster, String name) {
        return cluster.createClient().batch().v1().cronjobs().inNamespace("default").withName(name).get().getSpec().getSchedule();
    }

    private static Boolean suspend(KubernetesMockServer cluster) {
        return cluster.createClient().batch().v1().cronjobs().inNamespace("default").withName("cms-backup").get().getSpec().getSuspend();
    }

    private static String setting(KubernetesMockServer cluster) {
        return cluster.createClient().configMaps().inNamespace("default").withName(CONFIG_MAP).get().getData().get("backup_setting.yaml");
    }

    @Test
    void changesScheduleOnEveryClusterButFullBackupOnLocalOnly() throws Exception {
        // The cms-pg-fullbackup schedule is changed only on the local cluster, while cms-backup is
        // changed on both clusters.
        BackupHandler.updateCronjobsSchedule("cms-pg-fullbackup", "0 5 * * *");
        BackupHandler.updateCronjobsSchedule("cms-backup", "0 6 * * *");

        assertEquals("0 5 * * *", schedule(local, "cms-pg-fullbackup"));
        // The external full-backup job keeps its original schedule.
        assertEquals("0 1 * * *", schedule(external, "cms-pg-fullbackup"));
        assertEquals("0 6 * * *", schedule(local, "cms-backup"));
        assertEquals("0 6 * * *", schedule(external, "cms-backup"));
    }

    @Test
    void disablesAndEnablesACronjob() throws Exception {
        // Enabled "false" sets suspend to true, on both clusters.
        BackupHandler.changeCronjobsEnableStatus("cms-backup", "false");
        assertEquals(true, suspend(local));
        assertEquals(true, suspend(external));

        BackupHandler.changeCronjobsEnableStatus("cms-backup", "true");
        assertEquals(false, suspend(local));
    }

    @Test
    void rewritesABackupSettingAndLeavesAMissingOneUnpatched() throws Exception {
        // The resource version is read here to show whether the ConfigMap was written at all.
        String version = local.createClient().configMaps().inNamespace("default").withName(CONFIG_MAP).get()
                .getMetadata().getResourceVersion();
        // backup_window is not a key in the YAML, so no patch is sent and the resource version
        // stays the same.
        BackupHandler.updateConfigMapDataWithKey("backup_window", "5");
        assertEquals(version, local.createClient().configMaps().inNamespace("default").withName(CONFIG_MAP).get()
                .getMetadata().getResourceVersion());

        BackupHandler.updateConfigMapDataWithKey("retention", "14");
        // Only the retention line changes from 7 to 14; full_retention keeps 7 even though its
        // name contains "retention".
        assertEquals("full_retention: 7\nretention: 14\nlabel: 'nightly'\n", setting(local));
        assertEquals("full_retention: 7\nretention: 14\nlabel: 'nightly'\n", setting(external));
    }
}
