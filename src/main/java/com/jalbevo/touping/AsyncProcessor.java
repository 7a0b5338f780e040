/*
 * Defines a start/stop contract for background work: start takes a listener called on termination,
 * and join blocks until that work ends.
 */
package com.jalbevo.touping;

/**
 * 异步处理契约：start/stop + 终止通知；调用方可据此等待后台工作终止（join）。
 */
public interface AsyncProcessor {

    /** 终止回调。 */
    interface TerminationListener {
        void onTerminated(boolean completed);
    }

    /** 启动；终止时回调 listener。 */
    void start(TerminationListener listener);

    /** 停止。 */
    void stop();

    /** 阻塞等待内部后台工作终止。 */
    void join() throws InterruptedException;
}
