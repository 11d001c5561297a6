package com.pelbera.digitalhealth.dialoqsdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.pelbera.digitalhealth.dialoqsdk";
    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "3.0.0";
}
