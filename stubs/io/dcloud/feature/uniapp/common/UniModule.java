// Stand-in for the uni-app runtime's plug-in API.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    public UniSDKInstance mWXSDKInstance;
}
