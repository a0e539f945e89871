package com.rscja.deviceapi.exception;

/**
 * Stand-in for the handheld's device kit, which no registry serves: thrown where the device lacks
 * what a class needs.
 */
public class ConfigurationException extends Exception {
}
