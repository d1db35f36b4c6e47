/*
 * Callback that receives a non-null result on a worker thread.
 */
package com.welnetra.piggy.king.free.ids;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

public interface Callback<T> {
    @WorkerThread
    void onComplete(@NonNull T val);
}
