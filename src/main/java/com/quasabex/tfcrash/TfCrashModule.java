/*
 * Exposes two JS-callable methods to uni-app. init connects the crash handler to the page's
 * callback, and test starts a background thread that throws, which exercises the
 * uncaught-exception path.
 */
package com.quasabex.tfcrash;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class TfCrashModule extends UniModule {
    String TAG ="TfCrashModule";

    @UniJSMethod(uiThread = true)
    public void init(JSONObject options, UniJSCallback callback) {
        // When callback is null the handler is never installed, so the call does nothing.
        if (callback != null) {
            //提供方法的返回方式
            CrashHandler.getInstance(mWXSDKInstance.getContext()).init(callback);
        }
    }

    @UniJSMethod(uiThread = false)
    public void test(){
        Runnable r=new Runnable(){ public void run(){ throw new RuntimeException("子线程异常"); } };
        new Thread(r).start();
    }


}
