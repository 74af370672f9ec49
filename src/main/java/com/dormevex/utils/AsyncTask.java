/*
 * Runs a callback's onTask on a new thread and hands its result to onFinish on the main looper;
 * subclasses may override onTask and onFinish instead. Each start makes a new thread, and
 * interrupt and join act on the latest one, so start must come first.
 */
package com.dormevex.utils;

import android.os.Handler;
import android.os.Looper;

public class AsyncTask {
    public interface Callback{
        Object onTask();
        void onFinish(Object result);
    }

    Handler handler;
    Thread thread;
    Callback callback;
    Object result;

    void runThread(){
        handler = new Handler(Looper.getMainLooper());

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each run hands on its own result, even when another start overwrites the field.
                final Object taskResult = onTask();
                result = taskResult;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFinish(taskResult);
                    }
                });
            }
        });
        thread.start();
    }

    public AsyncTask(Callback cb){
        callback = cb;
    }

    public void start(){
        runThread();
    }

    public void interrupt(){
        thread.interrupt();
    }

    public void join(){
        try {
            // An interrupt while waiting ends the wait quietly, so this can return before the
            // thread has finished.
            thread.join();
        } catch (InterruptedException e) {
        }
    }

    protected Object onTask(){
        return callback.onTask();
    }

    protected void onFinish(Object result){
        callback.onFinish(result);
    }
}
