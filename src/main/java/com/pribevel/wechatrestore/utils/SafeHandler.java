/*
 * A main-thread Handler that runs one background step and then one UI step with its result. The UI
 * step is dropped when the owning activity is finishing or destroyed. The builder picks an
 * executor and a background step, continueOnUI sets the result handler, and start submits the
 * chain. One of the begin methods and continueOnUI must both be called before start.
 */
package com.pribevel.wechatrestore.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SafeHandler extends Handler {
    /**
     * A single thread shared by every SafeHandler, so steps started with beginOnDb run one at a
     * time in the order they were submitted.
     */
    private static final Executor DB = Executors.newSingleThreadExecutor();

    private static final Executor MULTI = Executors.newCachedThreadPool();

    public interface Step {
        Object run();
    }

    public interface UIStep {
        void run(Object res);
    }

    private final Activity activity;

    public SafeHandler(Activity activity) {
        // Bound to the main looper, so post always runs UI steps on the main thread, whichever
        // thread built the handler.
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    public ChainRunBuilder newChainRunBuilder() {
        return new ChainRunBuilder();
    }

    public class ChainRunBuilder {
        Executor executor;

        Step step;

        UIStep uiStep;

        public ChainRunBuilder beginOnDb(Step step) {
            this.executor = DB;
            this.step = step;
            return this;
        }

        public ChainRunBuilder beginOnMulti(Step step) {
            this.executor = MULTI;
            this.step = step;
            return this;
        }

        public ChainRunBuilder continueOnUI(UIStep uiStep) {
            this.uiStep = uiStep;
            return this;
        }

        public void start() {
            executor.execute(() -> {
                // If the step throws, the exception ends this task on the executor thread and the
                // UI step is never posted.
                Object res = step.run();
                post(() -> {
                    // The check happens when the UI step is about to run rather than at start, so
                    // a screen that closes while the step is working never receives its result.
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        uiStep.run(res);
                    }
                });
            });
        }
    }
}
