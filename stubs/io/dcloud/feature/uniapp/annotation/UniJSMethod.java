// Stand-in for the uni-app runtime's plug-in API.
package io.dcloud.feature.uniapp.annotation;

/**
 * Declared without runtime retention, unlike the runtime's annotation, so reflection never sees
 * it.
 */
public @interface UniJSMethod {
    boolean uiThread();
}
