package com.mirovio.cms.service.api.backup;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.mirovio.cms.service.api.kube.helper.ClusterInfo;
import com.mirovio.cms.service.api.kube.helper.ClusterType;
import com.mirovio.cms.service.api.kube.service.impl.KubeConfigMapService;
import com.mirovio.cms.service.api.kube.service.impl.KubeCronJobService;
import com.mirovio.cms.service.api.kube.utils.KubeClientUtil;

import io.kubernetes.client.openapi.ApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Static helpers that apply one backup change to every cluster in the CT info file. Each cluster
 * is handled in turn, with its own retries.
 */
public class BackupHandler {

    private static final Logger logger = Logger.getLogger(BackupHandler.class);

    private static final String EXTERNAL_KUBECONFIG_FILENAME_SUFFIX = ".cms_common_kubeconfig";
    private static final String EXTERNAL_CT_SSL_PATH = "/opt/ssl/client/ct";
    private static final String CMS_CT_INFO_PATH = "/opt/tandbergtv/cms/conf/ct/cms-ct-info.json";
    private static final String BACKUP_RESTORE_CONFIGMAP_NAME = "cms-common-backup-restore-configmap";
    // cms does not support to enable full backup cronjob of external cluster
    private static final String DB_FULL_BACKUP_CRONJOB_PATTERN = "cms-pg.*-fullbackup";
    // Max retry times
    private static final int MAX_RETRY_TIMES = 3;
    // retry interval seconds
    private static final int RETRY_INTERVAL = 3;

    /**
     * Private constructor for class BackupHandler
     */
    private BackupHandler() {
        // Throws even when reached by reflection, so no instance can exist.
        throw new IllegalStateException("Utility class");
    }

    /**
     * update kube cronjob schedule time
     *
     * @param cronjobName cronjob name
     * @param schedule cron schedule string to be updated to
     * @throws IOException file read exception
     */
    public static void updateCronjobsSchedule(String cronjobName, String schedule)
            throws IOException, InterruptedException {
        List<ClusterInfo> clusterInfos = analysisClusterInfo();
        for (ClusterInfo clusterInfo : clusterInfos) {
            // Full-backup cronjobs are changed only on local clusters. find() matches anywhere in
            // the name, so "x-cms-pg1-fullbackup-y" is skipped too.
            if (Pattern.compile(DB_FULL_BACKUP_CRONJOB_PATTERN).matcher(cronjobName).find() && !clusterInfo.isLocal()) {
                continue;
            }
            // A cluster that still fails after its retries is only logged, and the loop moves on.
            // An InterruptedException from the retry sleep stops the loop.
            updateCronjobScheduleWithRetry(clusterInfo, cronjobName, schedule, 0);
        }
    }

    /**
     * Active/inactive kube cronjob
     *
     * @param cronjobName cronjob name
     * @param enableStatus true/false
     * @throws IOException file read exception
     */
    public static void changeCronjobsEnableStatus(String cronjobName, String enableStatus)
        throws IOException, InterruptedException {
        List<ClusterInfo> clusterInfos = analysisClusterInfo();
        for (ClusterInfo clusterInfo : clusterInfos) {
            // Unlike schedule updates, enable status has no full-backup filter and is applied to
            // every cluster.
            updateCronjobEnableStatusWithRetry(clusterInfo, cronjobName, enableStatus, 0);
        }
    }

    /**
     * update dataValue with specified configMap key
     *
     * @param key the field name in kube configMap
     * @param newValue new value for the field
     * @throws IOException file read exception
     */
    public static void updateConfigMapDataWithKey(String key, String newValue)
            throws IOException, InterruptedException {
        List<ClusterInfo> clusterInfos = analysisClusterInfo();
        for (ClusterInfo clusterInfo : clusterInfos) {
            updateConfigMapDataWithRetry(clusterInfo, key, newValue, 0);
        }
    }

    /**
     * analysis cluster info from the cluster info file
     *
     * @return list of ClusterInfo
     * @throws IOException file read exception
     */
    protected static List<ClusterInfo> analysisClusterInfo() throws IOException {
        // The file is read again on every call. A missing "ct-info" array or a missing name or
        // type throws. When no entry is local, a local cluster named "default" is added, so the
        // local cluster is always included.
        List<ClusterInfo> clusterInfos = new ArrayList<>();
        boolean haveLocal = false;
        ObjectMapper mapper = new ObjectMapper();
        JsonNode node = mapper.readTree(readFileToString(CMS_CT_INFO_PATH));
        ArrayNode arrayNode = (ArrayNode) node.get("ct-info");
        for (int i = 0; i < arrayNode.size(); i++) {
            JsonNode ctInfo = arrayNode.get(i);
            final String ctName = ctInfo.get("name").asText();
            final String ctType = ctInfo.get("type").asText();
            if (ClusterType.LOCAL.getVal().equals(ctType)) {
                clusterInfos.add(new ClusterInfo(ctName, ctType, null));
                haveLocal = true;
            } else {
                // For external cluster "ct1" this gives
                // "/opt/ssl/client/ct/ct1.cms_common_kubeconfig" where the separator is "/".
                String kubeConfig = EXTERNAL_CT_SSL_PATH + File.separator + ctName + EXTERNAL_KUBECONFIG_FILENAME_SUFFIX;
                clusterInfos.add(new ClusterInfo(ctName, ctType, kubeConfig));
            }
        }
        if (!haveLocal) {
            clusterInfos.add(new ClusterInfo("default", ClusterType.LOCAL.getVal(), null));
        }
        return clusterInfos;
    }

    /**
     * update cronjob by schedule value with retry strategy
     *
     * @param clusterInfo cluster information
     * @param cronjobName cronjob name
     * @param schedule cron schedule string to be updated to
     * @param retryTimes retry times already done
     */
    public static void updateCronjobScheduleWithRetry(
        final ClusterInfo clusterInfo,
        String cronjobName,
        String schedule,
        int retryTimes) throws InterruptedException {
        // Any exception, including a null spec, triggers a retry. There are at most 4 attempts
        // with 3 seconds before each retry. The last failure is logged, not thrown.
        try {
            ApiClient client = KubeClientUtil.getClient(clusterInfo);
            String namespace = KubeClientUtil.getNamespace();
            KubeCronJobService service = new KubeCronJobService(client);
            // An unchanged schedule is not patched.
            if (schedule.equals(Objects.requireNonNull(service.read(cronjobName, namespace).getSpec()).getSchedule())) {
                logger.info(String.format("Cronjob schedule not change, skip to update the cronjob [%s] for cluster [%s].",
                    cronjobName, clusterInfo.getName()));
                return;
            }
            List<String> patcherList = new ArrayList<>();
            // The schedule is escaped so quotes or backslashes cannot break the JSON string in the
            // patch.
            patcherList.add(String.format("{\"op\": \"replace\", \"path\": \"/spec/schedule\", \"value\":\"%s\"}",
                    StringEscapeUtils.escapeJavaScript(schedule)));
            service.patch(cronjobName, namespace, patcherList);
        } catch (Exception e) {
            retryTimes++;
            if (retryTimes <= MAX_RETRY_TIMES) {
                TimeUnit.SECONDS.sleep(RETRY_INTERVAL);
                logger.warn(String.format("Start to retry the [%s] time to update the cronjob [%s] for cluster [%s].",
                        retryTimes, cronjobName, clusterInfo.getName()));
                updateCronjobScheduleWithRetry(clusterInfo, cronjobName, schedule, retryTimes);

            } else {
                logger.error(
                        String.format("Already retry 3 times, still failed to update the cronjob [%s] for cluster [%s].",
                                cronjobName, clusterInfo.getName()),
                        e);
            }
        }
    }

    /**
     * update a field of the backup configMap data with retry strategy
     *
     * @param clusterInfo cluster information
     * @param key the field name in kube configMap
     * @param newValue new value for the field
     * @param retryTimes retry times already done
     */
    private static void updateConfigMapDataWithRetry(
        final ClusterInfo clusterInfo,
        String key,
        String newValue,
        int retryTimes) throws InterruptedException {
        try {
            KubeConfigMapService kubeConfigMapService = new KubeConfigMapService(KubeClientUtil
                    .getClient(clusterInfo));
            String namespace = KubeClientUtil.getNamespace();
            // The configMap must hold a "backup_setting.yaml" entry. A missing entry throws and is
            // retried like any other failure.
            String originalConfigData = Objects
                    .requireNonNull(kubeConfigMapService
                            .read(BACKUP_RESTORE_CONFIGMAP_NAME, namespace)
                            .getData()
                            .get("backup_setting.yaml"));
            // Null means the field was missing or unchanged. Neither case patches or retries.
            String updatedValue = updateDataIfExists(key, newValue, originalConfigData, clusterInfo.getName());
            if (updatedValue == null) {
                return;
            }
            // updatedValue was already escaped by updateDataIfExists, so it goes into the JSON
            // unescaped here.
            List<String> patcherList = Arrays.asList(
                    String.format("{\"op\": \"replace\", \"path\": \"/data/backup_setting.yaml\", \"value\":\"%s\"}",
                    updatedValue));
            kubeConfigMapService.patch(BACKUP_RESTORE_CONFIGMAP_NAME, namespace, patcherList);
        } catch (Exception e) {
            retryTimes++;
            if (retryTimes <= MAX_RETRY_TIMES) {
                TimeUnit.SECONDS.sleep(RETRY_INTERVAL);
                logger.warn(String.format("Start to retry the [%s] time to update the configMap [%s] for cluster [%s].",
                    retryTimes, BACKUP_RESTORE_CONFIGMAP_NAME, clusterInfo.getName()));
                updateConfigMapDataWithRetry(clusterInfo, key, newValue, retryTimes);

            } else {
                logger.error(
                        String.format("Already retry 3 times, still failed to update the configMap [%s] for cluster [%s].",
                                BACKUP_RESTORE_CONFIGMAP_NAME, clusterInfo.getName()),
                        e);
            }
        }
    }

    /**
     * update cronjob enabled status with retry strategy
     *
     * @param clusterInfo cluster information
     * @param cronjobName cronjob name
     * @param enableStatus enable status to be updated to
     * @param retryTimes retry times already done
     */
    private static void updateCronjobEnableStatusWithRetry(
        final ClusterInfo clusterInfo,
        String cronjobName,
        String enableStatus,
        int retryTimes) throws InterruptedException {
        try {
            ApiClient client = KubeClientUtil.getClient(clusterInfo);
            KubeCronJobService cronJobService = new KubeCronJobService(client);
            String namespace = KubeClientUtil.getNamespace();
            // Enabled means suspend is false. If enableStatus differs from suspend, the state
            // already matches: "true" against suspend false skips. Any value other than lowercase
            // "true" or "false" always skips.
            if (!enableStatus.equals(Objects.requireNonNull(Objects.requireNonNull(cronJobService
                    .read(cronjobName, namespace).getSpec()).getSuspend()).toString())) {
                logger.info(String.format("Cronjob enable status not change, skip to update the cronjob [%s] for cluster [%s].",
                    cronjobName, clusterInfo.getName()));
                return;
            }
            // The value is a bare JSON boolean, the opposite of enableStatus.
            List<String> patcherList = Arrays.asList(String.format(
                    "{\"op\": \"replace\", \"path\": \"/spec/suspend\", \"value\": %s}",
                    !Boolean.parseBoolean(enableStatus)));
            cronJobService.patch(cronjobName, namespace, patcherList);
        } catch (Exception e) {
            retryTimes++;
            if (retryTimes <= MAX_RETRY_TIMES) {
                TimeUnit.SECONDS.sleep(RETRY_INTERVAL);
                logger.warn(String.format(
                        "Start to retry the [%s] time to update the cronjob [%s] enable status for cluster [%s].",
                        retryTimes, cronjobName, clusterInfo.getName()));
                updateCronjobEnableStatusWithRetry(clusterInfo, cronjobName, enableStatus, retryTimes);
            } else {
                logger.error(
                        String.format(
                                "Already retry 3 times, still failed to update the cronjob [%s] enable status for cluster [%s].",
                                cronjobName, clusterInfo.getName()),
                        e);
            }
        }
    }

    /**
     * read file to string
     *
     * @param path file path
     * @return file content in string format
     * @throws IOException file read exception
     */
    public static String readFileToString(String path) throws IOException {
        // A missing path gives FileNotFoundException. Content is decoded with the platform default
        // charset.
        if (new File(path).exists()) {
            try (FileInputStream in = new FileInputStream(new File(path))) {
                return IOUtils.toString(in);
            }
        }
        throw new FileNotFoundException(String.format("File [%s] not found.", path));
    }

    /**
     * find and update field's values if necessary in kube configMap's data
     *
     * @param key the field name in kube configMap
     * @param value new value for the field
     * @param originalData the original kube configMap data in string
     * @param clusterName cluster name used in log messages
     * @return updated data after updating if field is found, otherwise return null
     */
    private static String updateDataIfExists(String key, String value, String originalData, String clusterName) {
        // The key goes into the regex unescaped. It must start the text or follow whitespace, so
        // key "retention" does not match inside "full_retention: 7", and the first match wins. Only
        // digits count as the value: "retention: 7" gives "7", a non-numeric value gives "".
        Matcher matcher = Pattern.compile(getMatchPatternByKey(key)).matcher(originalData);
        if (!matcher.find()) {
            logger.error(String.format("Setting field [%s] can not be found in kube configMap [%s] in cluster [%s].",
                key, BACKUP_RESTORE_CONFIGMAP_NAME, clusterName));
            return null;
        }
        String originalValue = matcher.group().replace(getReplacePatternByKey(key), "").trim();
        if (!originalValue.equals(value)) {
            logger.info(String.format("The value of [%s] will be updated from [%s] to [%s]",
                key, originalValue, value));
            // Only the matched text is rewritten. The result is escaped for the JSON patch value.
            return new String(JsonStringEncoder.getInstance().quoteAsString(
                    matcher.replaceFirst(Matcher.quoteReplacement(getReplaceToPatternByKey(key, value)))));
        } else {
            logger.warn(String.format(
                "The value of setting field [%s] have no change in kube configMap [%s] in cluster [%s]. Skip it.",
                key, BACKUP_RESTORE_CONFIGMAP_NAME, clusterName));
        }
        return null;
    }

    private static String getMatchPatternByKey(String key) {
        return new StringBuffer().append("(?<!\\S)(").append(key).append(":)\\s*\\d*").toString();
    }

    private static String getReplacePatternByKey(String key) {
        return new StringBuffer().append(key).append(":").toString();
    }

    private static String getReplaceToPatternByKey(String key, String value) {
        // Always one space after the colon. Key "retention" and value "14" give "retention: 14".
        return new StringBuffer().append(key).append(": ").append(value).toString();
    }
}
