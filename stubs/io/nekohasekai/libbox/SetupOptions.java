/*
 * Stand-in for the Go core's (libbox) SetupOptions: the paths and switches the app gives the core
 * once before it creates a command server.
 */
package io.nekohasekai.libbox;

public final class SetupOptions {
    String basePath;
    String workingPath;
    String tempPath;
    boolean debug;
    long logMaxLines;
    boolean oomKillerDisabled;
    boolean powerReportEnabled;
    boolean fixAndroidStack;

    public SetupOptions() {
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setWorkingPath(String workingPath) {
        this.workingPath = workingPath;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setLogMaxLines(long logMaxLines) {
        this.logMaxLines = logMaxLines;
    }

    public void setOomKillerDisabled(boolean oomKillerDisabled) {
        this.oomKillerDisabled = oomKillerDisabled;
    }

    public void setPowerReportEnabled(boolean powerReportEnabled) {
        this.powerReportEnabled = powerReportEnabled;
    }

    public void setFixAndroidStack(boolean fixAndroidStack) {
        this.fixAndroidStack = fixAndroidStack;
    }
}
