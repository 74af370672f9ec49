/*
 * Runs queued jobs on a fixed pool of low-priority background threads, calling each job's onTask
 * off the main thread and its onPost on the main thread. Three deques hold idle workers, busy
 * workers and pending jobs; postThread pairs pending jobs with idle workers in arrival order, and
 * each finished job returns its worker and pulls the next. Jobs are matched for cancellation by
 * object identity, and a cancelled running job has its worker torn down and replaced. Pausing
 * holds back dispatch only, and destroy ends every worker without replacement.
 */
package com.dormevex.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayDeque;
import java.util.Deque;

public class AsyncLoadTask {
    public interface Callback{
        Object onTask(Object obj);
        void onPost(Object obj, Object result);
    }

    class PendingTask{
        Object obj;
        Callback callback;
        PendingTask(Object obj, Callback callback){
            this.obj = obj;
            this.callback = callback;
        }
    }

    /**
     * One worker: a looper thread for onTask plus a main-thread handler for onPost, with its
     * per-job state reset by post.
     */
    private class TaskThread{
        Handler mHandler;
        HandlerThread mHandlerThread;
        Handler mMainHandler;
        Object mObj;
        Object mResult;
        Callback mCallback;
        boolean mCancel;
        boolean mLoading;
        Runnable runnableTask = new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread.
                mResult = mCallback.onTask(mObj);
                mLoading = false;
                // destroy on another thread can null the field, so it is read once into a local
                // before use.
                Handler mainHandler = mMainHandler;
                if(mainHandler != null && !mCancel){
                    mainHandler.post(runnablePost);
                }
            }
        };

        Runnable runnablePost = new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread; a cancelled job skips onPost but still releases its
                // worker.
                if(mCancel){
                    onFinishTask(TaskThread.this);
                }else {
                    mCallback.onPost(mObj, mResult);
                    onFinishTask(TaskThread.this);
                }
            }
        };

        TaskThread(Context c){
            mMainHandler = new Handler(c.getMainLooper());

            mHandlerThread = new HandlerThread("TaskThread");
            mHandlerThread.setPriority(Thread.MIN_PRIORITY);
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }

        private void post(Object obj, Callback cb){
            mObj = obj;
            mResult = null;
            mCallback = cb;
            mCancel = false;
            mLoading = true;
            mHandler.post(runnableTask);
        }

        private void destroy(){
            mCancel = true;
            // quitSafely lets a running onTask finish, but its onPost is suppressed by mCancel and
            // by clearing the main handler queue below.
            mLoading = false;
            mHandlerThread.quitSafely();
            mHandlerThread = null;

            mMainHandler.removeCallbacksAndMessages(null);
            mMainHandler = null;
        }
    }

    Context mContext;

    Deque<TaskThread> mIdleThreads = new ArrayDeque<TaskThread>();
    Deque<TaskThread> mWorkingThreads = new ArrayDeque<TaskThread>();
    Deque<PendingTask> mTasks = new ArrayDeque<PendingTask>();

    boolean mPaused = false;

    /**
     * A numThreads of zero or less leaves no workers, so queued jobs never run.
     */
    public AsyncLoadTask(Context c, int numThreads){
        mContext = c;
        for(int i = 0 ; i < numThreads ; i++){
            mIdleThreads.add(new TaskThread(mContext));
        }
    }

    public synchronized boolean isLoading(){
        int loadingCount = 0;
        for(TaskThread thread : mWorkingThreads){
            if(thread.mLoading) loadingCount++;
        }

        // True while anything waits or runs; a worker whose onTask has returned counts as not
        // loading here even before its onPost has run.
        return (mTasks.isEmpty() && loadingCount == 0) ? false : true;
    }

    /**
     * Resuming dispatches whatever queued up while paused; pausing does not stop jobs already
     * running.
     */
    public void setPaused(boolean pause){
        mPaused = pause;
        if(!pause){
            postThread();
        }
    }

    public synchronized void postTask(Object obj, Callback cb){
        mTasks.add(new PendingTask(obj, cb));

        postThread();
    }

    public synchronized void cancel(Object obj){
        for(PendingTask task : mTasks){
            // Only the first pending job with this exact reference is removed, and breaking right
            // after the removal keeps the iterator from failing.
            if(task.obj == obj){
                mTasks.remove(task);
                break;
            }
        }

        for(TaskThread t : mWorkingThreads){
            if(t.mObj == obj){
                t.destroy();
                mWorkingThreads.remove(t);
                // A fresh worker replaces the destroyed one, so later jobs still have numThreads
                // workers.
                mIdleThreads.add(new TaskThread(mContext));
                break;
            }
        }
    }

    public synchronized void cancelAll(){
        while(!mTasks.isEmpty()){
            mTasks.poll();
        }

        TaskThread taskThread;
        while((taskThread = mWorkingThreads.poll()) != null){
            taskThread.destroy();
            mIdleThreads.add(new TaskThread(mContext));
        }
    }

    public synchronized void destroy(){
        while(!mTasks.isEmpty()){
            mTasks.poll();
        }

        TaskThread taskThread;
        while((taskThread = mWorkingThreads.poll()) != null){
            // Unlike cancelAll, no replacements are made, so jobs posted afterwards stay queued
            // and never run.
            taskThread.destroy();
        }

        while((taskThread = mIdleThreads.poll()) != null){
            taskThread.destroy();
        }
    }

    private synchronized void onFinishTask(TaskThread thread){
        // A worker already destroyed by cancel is no longer in the busy set, so it is not put back
        // as idle.
        if(mWorkingThreads.remove(thread)){
            mIdleThreads.add(thread);
        }
        postThread();
    }

    private synchronized void postThread(){
        if(mPaused) return;
        PendingTask task;
        // Stops when jobs or idle workers run out; for example, with 2 idle workers and 3 pending
        // jobs, two start and the third waits for onFinishTask.
        while((!mTasks.isEmpty())){
            TaskThread thread = mIdleThreads.poll();
            if(thread == null){
                break;
            }
            task = mTasks.poll();
            thread.post(task.obj, task.callback);
            mWorkingThreads.add(thread);
        }
    }
}
