/*
 * Tracks wrappers of posted, unfinished tasks under the pool's own monitor, plus a quit flag.
 * Subclasses register a wrapper with obtainWrapper before scheduling it and call throwSignalQuit
 * to refuse work after quit. taskComplete and removeTasks unregister wrappers, and quit signals
 * every task still tracked.
 */
package com.ixdanex.finger.util.pool;

import com.ixdanex.finger.util.pool.err.SignalQuitException;
import com.ixdanex.finger.util.pool.task.Task;
import com.ixdanex.finger.util.pool.task.TaskWrapper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class Pool<T extends Task> {
    private List<TaskWrapper<T>> mWrappers = new LinkedList<>();
    private boolean mIsQuit = false;

    /**
     * 发送quit信号
     */
    public final void quit() {
        synchronized (this) {
            mIsQuit = true;
            // Iterating a copy lets the list change during signalQuit calls on this thread, since
            // the monitor is reentrant, without a ConcurrentModificationException.
            List<TaskWrapper<T>> clone = new ArrayList<>(mWrappers);
            for (TaskWrapper<T> wrapper : clone) {
                wrapper.mTask.signalQuit();
            }
        }
    }

    protected void throwSignalQuit() throws SignalQuitException {
        synchronized (this) {
            if (mIsQuit) {
                throw new SignalQuitException();
            }
        }
    }


    /**
     * Removes by equals; an unknown or already removed wrapper is ignored.
     */
    public void taskComplete(TaskWrapper<T> wrapper) {
        synchronized (this) {
            mWrappers.remove(wrapper);
        }
    }

    final protected TaskWrapper<T> obtainWrapper(T task, Object... data) {
        synchronized (this) {
            TaskWrapper<T> wrapper = new TaskWrapper<>(this, task, data);
            mWrappers.add(wrapper);
            return wrapper;
        }
    }

    /**
     * Matches by identity and rebuilds the list. For wrappers [A1, B, A2] and task A it returns
     * [A1, A2] and keeps [B].
     */
    final protected List<TaskWrapper<T>> removeTasks(T task) {
        List<TaskWrapper<T>> removedList = new LinkedList<>();
        List<TaskWrapper<T>> savedList = new LinkedList<>();
        synchronized (this) {
            for (TaskWrapper<T> wrapper : mWrappers) {
                if (wrapper.mTask == task) {
                    removedList.add(wrapper);
                } else {
                    savedList.add(wrapper);
                }
            }
            this.mWrappers = savedList;
        }
        return removedList;
    }

}
