/*
 * Walks the IDs singleton through three states. Before init, getters answer NOT_INIT. While the
 * provider's single worker is held, the fetch queued by init cannot run and getters answer
 * NOT_GOT. Once the worker is released and drained, values come with NOT_ERR. Async getters called
 * during the fetch are answered afterwards with the values the synchronous getters then return.
 * The CUID is expected to be the advertising ID, typed GAID, and a newly created provider reads
 * the stored IDs back.
 */
package com.welnetra.piggy.king.free.ids;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Pair;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import common.IdType;
import common.ResultCode;

@RunWith(RobolectricTestRunner.class)
public class IdsTest {

    @Test
    public void gettersAnswerNotInitThenNotGotThenTheFetchedIds() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        IdsFetch.startProvider(app);
        final IDs ids = IDs.instance;
        assertEquals(new Pair<>(new Pair<>("", IdType.NULL), ResultCode.NOT_INIT), ids.getCUID());
        assertEquals(new Pair<>("", ResultCode.NOT_INIT), ids.getGAID());
        assertEquals(new Pair<>("", ResultCode.NOT_INIT), ids.getAppInstallID());

        // Fixed before init, so the ANDROID_ID read during the fetch is the same on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Blocks the worker, so init's fetch waits behind this task; that is why the next two
        // getters answer NOT_GOT.
        final CountDownLatch hold = IdsFetch.hold();
        ids.init(app);
        assertEquals(new Pair<>("", ResultCode.NOT_GOT), ids.getGAID());
        assertEquals(new Pair<>(new Pair<>("", IdType.NULL), ResultCode.NOT_GOT), ids.getCUID());
        final CompletableFuture<Pair<Pair<String, IdType>, ResultCode>> cuidBefore = new CompletableFuture<>();
        ids.getCUIDAsync(cuidBefore::complete);
        // Read when the GAID has come and the other IDs not yet, the synchronous getters wait too.
        final CompletableFuture<List<ResultCode>> readOnGaid = new CompletableFuture<>();
        ids.getGAIDAsync(g -> readOnGaid.complete(Arrays.asList(ids.getCUID().second, ids.getAppInstallID().second)));
        // Releasing the hold lets the fetch run; drain then waits until every task queued before
        // it has run.
        hold.countDown();
        IdsFetch.drain();

        final String gaid = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        final Pair<Pair<String, IdType>, ResultCode> cuid = new Pair<>(new Pair<>(gaid, IdType.GAID), ResultCode.NOT_ERR);
        assertEquals("4d853cd5e7d688e75b3dca9abc2fa52ac8bafb750b6d4dc01b78e2e7bb335f8f", ids.getDeviceInstallId());
        assertEquals(new Pair<>(gaid, ResultCode.NOT_ERR), ids.getGAID());
        assertEquals(cuid, ids.getCUID());
        assertEquals(cuid, cuidBefore.get());
        // Both NOT_GOT: the GAID callback ran before the other IDs were stored.
        assertEquals(Arrays.asList(ResultCode.NOT_GOT, ResultCode.NOT_GOT), readOnGaid.get());
        final String appInstallId = ids.getAppInstallID().first;
        // UUID.fromString followed by toString gives back the same text only for a canonical,
        // lowercase UUID string.
        assertEquals(appInstallId, UUID.fromString(appInstallId).toString());
        final CompletableFuture<Pair<String, ResultCode>> aiidAfter = new CompletableFuture<>();
        // Called after the fetch, the async getter must still call back, and with the synchronous
        // answer.
        ids.getAppInstallIDAsync(aiidAfter::complete);
        assertEquals(ids.getAppInstallID(), aiidAfter.get());

        // A restarted provider reads the same IDs back from its preferences.
        final Bundle restarted = Robolectric.buildContentProvider(IDsProvider.class).create().get()
                .call("m_get", null, null);
        assertEquals(gaid, restarted.getString("cuid"));
        assertEquals(appInstallId, restarted.getString("app_install_id"));
    }
}
