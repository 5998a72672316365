// Stand-in for the uni-app runtime's plug-in API.
package io.dcloud.feature.uniapp.bridge;

/**
 * Declares only invokeAndKeepAlive; the runtime's interface also has invoke.
 */
public interface UniJSCallback {
    void invokeAndKeepAlive(Object data);
}
