/* Stand-in for the host's AsyncTaskAgent: hands each task to the stand-in engine, which runs it before returning. */
package com.torneno.designdeployments.core.observer;

import com.torneno.designdeployments.core.DeploymentAsyncTask;

import java.util.List;

public class AsyncTaskAgent {
    private final List<AsyncTaskObserver> observers;

    public AsyncTaskAgent(List<AsyncTaskObserver> observers) {
        this.observers = observers;
    }

    public boolean notifyTaskObservers(DeploymentAsyncTask task) {
        return notifyTaskObservers(task, result -> { });
    }

    @SuppressWarnings("unchecked")
    public <T> boolean notifyTaskObservers(DeploymentAsyncTask task, AsyncTaskObserver.TaskResultConsumer<T> consumer) {
        for (AsyncTaskObserver observer : observers) {
            if (observer.update(task, (AsyncTaskObserver.TaskResultConsumer<Object>) consumer)) {
                return true;
            }
        }
        return false;
    }
}
