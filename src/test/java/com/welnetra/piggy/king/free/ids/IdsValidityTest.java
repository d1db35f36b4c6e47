/*
 * Checks which client IDs the fetch keeps. Placeholder strings and zero-only IDs are replaced by
 * the advertising ID, while an ID with a non-zero digit passes through unchanged. The test reads
 * what fetchIds passes to its third callback.
 */
package com.welnetra.piggy.king.free.ids;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.Pair;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import common.IdType;
import common.ResultCode;

@RunWith(RobolectricTestRunner.class)
public class IdsValidityTest {

    @Test
    public void placeholderAndAllZeroClientIdsAreNotSentToTheProvider() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        IdsFetch.startProvider(app);
        final String gaid = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        // 0000-0000 is expected to be rejected, so the CUID falls back to the advertising ID with
        // type GAID.
        IDs.instance.setCUID("0000-0000").init(app);
        IdsFetch.drain();
        assertEquals(new Pair<>(new Pair<>(gaid, IdType.GAID), ResultCode.NOT_ERR), IDs.instance.getCUID());

        final AtomicReference<String> sent = new AtomicReference<>();
        // Each value here, null and the all-zero UUID included, should come out as the advertising
        // ID; the invalid value is the assertion message, so a failure names it.
        for (String invalid : new String[]{null, "", "null", "Unknown", "NONE", "others", "0",
                "00000000-0000-0000-0000-000000000000"}) {
            IDsProvider.fetchIds(app, invalid, id -> {}, pair -> sent.set(pair.first), id -> {});
            IdsFetch.drain();
            assertEquals(invalid, gaid, sent.get());
        }
        // 0000-0001 has a non-zero digit and is expected through as given.
        IDsProvider.fetchIds(app, "0000-0001", id -> {}, pair -> sent.set(pair.first), id -> {});
        IdsFetch.drain();
        assertEquals("0000-0001", sent.get());
    }
}
