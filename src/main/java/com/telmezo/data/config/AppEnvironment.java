/*
 * Lists the three environments: DEV, BETA and PROD.
 */
package com.telmezo.data.config;

public enum AppEnvironment {
    DEV, BETA, PROD
}
