/*
 * Holds one shared, immutable pair of timeouts in seconds, one for scanning and one for
 * synchronization. setConfiguration replaces the whole instance rather than changing it, so a
 * reference obtained earlier keeps its old values.
 */
package com.pelbera.digitalhealth.dialoqsdk;

/**
 * ScannerConfiguration is used to adjust the configuration of the scanner used to find unregistered devices.
 * Using the method {@link #setConfiguration} you can override the default values of the scanner.
 */
public class ScannerConfiguration {
    private static final int DEFAULT_SCAN_TIMEOUT = 30;
    private static final int DEFAULT_SYNCHRONIZATION_TIMEOUT = 30;
    private static ScannerConfiguration currentConfiguration = new ScannerConfiguration(DEFAULT_SCAN_TIMEOUT, DEFAULT_SYNCHRONIZATION_TIMEOUT);

    public static ScannerConfiguration getDefault() {
        // Side effect: this resets the shared configuration to 30 and 30 seconds, discarding any
        // custom timeouts, and then returns it.
        setConfiguration(DEFAULT_SCAN_TIMEOUT, DEFAULT_SYNCHRONIZATION_TIMEOUT);
        return currentConfiguration;
    }

    public static synchronized void setConfiguration(int scanTimeoutInSeconds, int synchronizationTimeoutInSeconds) {
        // No range check is made, so zero or negative values are stored as given.
        currentConfiguration = new ScannerConfiguration(scanTimeoutInSeconds, synchronizationTimeoutInSeconds);
    }

    public static ScannerConfiguration getCurrentConfiguration() {
        return currentConfiguration;
    }

    private final int scanTimeoutInSeconds;
    private final int synchronizationTimeoutInSeconds;

    private ScannerConfiguration(int scanTimeoutInSeconds, int synchronizationTimeoutInSeconds) {
        this.scanTimeoutInSeconds = scanTimeoutInSeconds;
        this.synchronizationTimeoutInSeconds = synchronizationTimeoutInSeconds;
    }

    public int getScanTimeoutInSeconds() {
        return scanTimeoutInSeconds;
    }

    public int getSynchronizationTimeoutInSeconds() {
        return synchronizationTimeoutInSeconds;
    }

}
