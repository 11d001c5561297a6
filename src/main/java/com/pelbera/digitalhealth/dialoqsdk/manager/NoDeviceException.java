package com.pelbera.digitalhealth.dialoqsdk.manager;

/**
 * NoDeviceException is used to indicate the absence of a device of the type that is being
 * requested and processed.
 */
public class NoDeviceException extends Exception {}
