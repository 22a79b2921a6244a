package com.bytedance.applog;

/**
 * Where the dispatcher sends: events, the header, the periodic report and the picker's token.
 */
public class DispatcherConfig {
    /**
     * None of these URLs has a default; each is null until the app sets it.
     */
    public String sendUrl;
    public String headerUrl;
    public String upUrl;
    public String pickerUrl;

    public String getHeaderUrl() {
        return headerUrl;
    }

    public String getUpUrl() {
        return upUrl;
    }
}
