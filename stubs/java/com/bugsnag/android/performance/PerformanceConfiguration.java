// Stand-in for the library com.bugsnag:bugsnag-android-performance, which no registry serves (a monitoring
// service that is not rebuilt here): the settings BugsnagPerformance.start takes. load(Context) reads the
// API key from the manifest meta-data "com.bugsnag.android.API_KEY", if there is one.
package com.bugsnag.android.performance;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class PerformanceConfiguration {
    private final Context context;
    private String apiKey;
    private String releaseStage;
    private String appVersion;

    public PerformanceConfiguration(Context context, String apiKey) {
        this.context = context;
        this.apiKey = apiKey;
    }

    public static PerformanceConfiguration load(Context context) {
        String apiKey = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Only the API key is read, so the release stage and the app version stay null until
            // they are set. The library's load also reads them from the manifest meta-data.
            if (metaData != null) apiKey = metaData.getString("com.bugsnag.android.API_KEY");
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return new PerformanceConfiguration(context, apiKey);
    }

    public Context getContext() {
        return context;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getReleaseStage() {
        return releaseStage;
    }

    public void setReleaseStage(String releaseStage) {
        this.releaseStage = releaseStage;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
