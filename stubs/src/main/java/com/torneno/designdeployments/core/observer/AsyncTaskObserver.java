/* Stand-in for the host's task observer: a part of the deployment engine that carries out tasks of some types. */
package com.torneno.designdeployments.core.observer;

import com.torneno.designdeployments.core.DeploymentAsyncTask;

public interface AsyncTaskObserver {
    @FunctionalInterface
    interface TaskResultConsumer<T> {
        void accept(T result);
    }

    /**
     * Carries out the task and hands its result to the consumer.
     * @return true when the task was handled, false when it is not one for this observer.
     */
    boolean update(DeploymentAsyncTask task, TaskResultConsumer<Object> consumer);
}
