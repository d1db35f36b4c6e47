package com.welnetra.piggy.king.free.ids;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

/** Test helper: holds and drains IDsProvider's single worker thread, which runs every fetch. */
final class IdsFetch {
    private IdsFetch() {}

    /**
     * Creates IDsProvider as the app's process does when it starts; Robolectric only makes a
     * provider on its first use.
     */
    static void startProvider(Context ctx) {
        ctx.getContentResolver().getType(IDsProvider.getUri(ctx));
    }

    /** Keeps the worker busy until the returned latch is counted down. */
    static CountDownLatch hold() {
        final CountDownLatch latch = new CountDownLatch(1);
        IDsProvider.executor.submit(() -> {
            latch.await();
            return null;
        });
        return latch;
    }

    /** Waits until every task queued so far on the worker has run. */
    static void drain() throws Exception {
        IDsProvider.executor.submit(() -> {}).get();
    }
}
