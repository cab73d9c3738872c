/*
 * Plain holder of one backup set's settings: each field has a default and a getter and setter
 * pair, and the setters store what they are given without checks, so null strings or lists and
 * zero or negative numbers are kept as they are. Nothing here reads the settings from or writes
 * them to anywhere else.
 */
package com.ixdaria.obc;

import java.util.ArrayList;

/**
 * Holds the source, connection, notify, retry and verify settings of a backup set; BackupSet takes
 * its host alias, source mode, shadow copy, timeout, concurrency and custom sources from here.
 */
public class BackupSetConfig2 {
    /**
     * Text settings start empty rather than null.
     */
    private String hostAlias = "";
    private String sourceMode = "";
    private String sourceOption = "";
    private boolean shadowCopyEnabled = false;
    /**
     * Defaults of 60 and 10; the setters accept any int in their place.
     */
    private int connectTimeout = 60;
    private int maxConcurrent = 10;
    /**
     * The lists start empty and are handed out as the stored objects, so a caller that adds to a
     * returned list changes this config.
     */
    private ArrayList customSources = new ArrayList();
    private ArrayList customSourceFilters = new ArrayList();
    /**
     * Notify, retry and verify start off, with zero delay and zero count.
     */
    private boolean notifyEnabled = false;
    private long notifyDelay = 0;
    private boolean retryEnabled = false;
    private long retryDelay = 0;
    private boolean verifyEnabled = false;
    private int verifyCount = 0;

    public String getHostAlias() {
        return hostAlias;
    }

    public void setHostAlias(String hostAlias) {
        this.hostAlias = hostAlias;
    }

    public String getSourceMode() {
        return sourceMode;
    }

    public void setSourceMode(String sourceMode) {
        this.sourceMode = sourceMode;
    }

    public String getSourceOption() {
        return sourceOption;
    }

    public void setSourceOption(String sourceOption) {
        this.sourceOption = sourceOption;
    }

    public boolean isShadowCopyEnabled() {
        return shadowCopyEnabled;
    }

    public void setShadowCopyEnabled(boolean shadowCopyEnabled) {
        this.shadowCopyEnabled = shadowCopyEnabled;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getMaxConcurrent() {
        return maxConcurrent;
    }

    public void setMaxConcurrent(int maxConcurrent) {
        this.maxConcurrent = maxConcurrent;
    }

    public ArrayList getCustomSources() {
        // Returns the stored list itself, not a copy.
        return customSources;
    }

    public void setCustomSources(ArrayList customSources) {
        // Keeps the caller's list, null included; later changes to that list show here.
        this.customSources = customSources;
    }

    public ArrayList getCustomSourceFilters() {
        return customSourceFilters;
    }

    public void setCustomSourceFilters(ArrayList customSourceFilters) {
        // As with setCustomSources, the list passed in is kept rather than copied.
        this.customSourceFilters = customSourceFilters;
    }

    public boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    public long getNotifyDelay() {
        return notifyDelay;
    }

    public void setNotifyDelay(long notifyDelay) {
        this.notifyDelay = notifyDelay;
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    public long getRetryDelay() {
        return retryDelay;
    }

    public void setRetryDelay(long retryDelay) {
        this.retryDelay = retryDelay;
    }

    public boolean isVerifyEnabled() {
        return verifyEnabled;
    }

    public void setVerifyEnabled(boolean verifyEnabled) {
        this.verifyEnabled = verifyEnabled;
    }

    public int getVerifyCount() {
        return verifyCount;
    }

    public void setVerifyCount(int verifyCount) {
        this.verifyCount = verifyCount;
    }
}
