/*
 * Turns uncaught exceptions into text reports and sends them to a uni-app JS callback as JSON with
 * a "type" label and a "msg" body. init makes the singleton the default uncaught-exception handler
 * for other threads and, one second later, wraps the main looper in a catch-all loop. Both paths
 * end in huidiao, which logs the report and forwards it when a callback is stored.
 */
package com.quasabex.tfcrash;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class CrashHandler implements Thread.UncaughtExceptionHandler{

    private static CrashHandler instance ;
    private Context context;
    private UniJSCallback callback;

    private CrashHandler(Context context) { this.context = context.getApplicationContext(); }

    public static CrashHandler getInstance(Context context) {
        // The first caller's app context is kept; later calls return the same instance and ignore
        // their context.
        if (instance == null) { instance = new CrashHandler(context); }
        return instance;
    }

    public void init(UniJSCallback callback){
        Thread.setDefaultUncaughtExceptionHandler(this);

        // Calling Looper.loop() from inside a posted message starts a nested dispatch loop on the
        // main thread. A throwing message escapes to the catch and is reported, then the while
        // loop starts another loop, so the main thread keeps running instead of dying.
        new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable() {
                    public void run() {
                        //run looper.
                        while (true) {
                            try {
                                Log.d("bengkui", "处理");
                                Looper.loop();//因为Looper.loop()里面也是一个死循环，所以呢， 一旦try到的话，就应该进入到catch里面。
                            } catch (Throwable e) {
                                Log.e("bengkui", "主线程");
                                huidiao("主线程",e);
                            }
                        }

                    }
                }, 1000);

        // Until this line runs, callback is null and huidiao only logs.
        this.callback=callback;
    }

    /**
     * Needs init first, because callback is used without a null check.
     */
    public void test(){
        JSONObject ret = new JSONObject();
        ret.put("type", '1');
        ret.put("msg", "ahahahahhhaa");
        callback.invokeAndKeepAlive(ret);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Runs on the failing thread, so the callback is invoked from that thread.
        huidiao("子线程",e);
    }

    /**
     * Lists only the top-level exception's frames, one line each, and every line repeats the
     * exception class, e.g. "java.lang.RuntimeException;class:Foo.bar,line: 5, ".
     */
    void huidiao(String type,Throwable e){
        StringBuilder builder = new StringBuilder();
        StackTraceElement[] st = e.getStackTrace();
        String msg = e.getMessage();

        builder.append("异常信息: ").append(msg).append(";").append("\n");
        for (StackTraceElement stackTraceElement : st) {
            String clazzName = e.getClass().getName();
            builder.append(clazzName).append(";");
            String className = stackTraceElement.getClassName();
            builder.append("class:").append(className).append(".");
            String methodName = stackTraceElement.getMethodName();
            builder.append(methodName).append(",");
            int line = stackTraceElement.getLineNumber();
            builder.append("line: ").append(line).append(", ");
            builder.append("\n");
        }

        String result = builder.toString();
        Log.e("bengkui", result);

        if (callback != null){
            JSONObject ret = new JSONObject();
            ret.put("type", type);
            ret.put("msg", result);
            callback.invokeAndKeepAlive(ret);
        }
    }


}
