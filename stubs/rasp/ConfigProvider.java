/*
 * Stand-in for the RASP (runtime self-protection) detection engine that the app links; its
 * detections are not rebuilt here. Only what the plugins and the example host use.
 */
package rasp;

/**
 * Where the engine reads its remote configuration from.
 */
public interface ConfigProvider {
    Long getRefreshInterval();

    String getConfigKey();

    String getConfigUrl();
}
