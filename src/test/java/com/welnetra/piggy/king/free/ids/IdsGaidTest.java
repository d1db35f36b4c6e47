/*
 * Checks that the app's disableGaid metadata flag keeps the advertising ID out of the IDs
 * singleton until enableGaid is called. With the flag set, init plus a drained worker give an
 * empty GAID reported as NOT_ERR, and the client ID falls back to a UUID. After enableGaid and
 * another drain, the GAID equals what AdvertisingIdClient answers, and the client ID keeps its
 * first UUID value.
 */
package com.welnetra.piggy.king.free.ids;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.util.Pair;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import common.IdType;
import common.ResultCode;

@RunWith(RobolectricTestRunner.class)
public class IdsGaidTest {

    @Test
    public void disableGaidMetaDataTurnsGaidOffAndEnableGaidTurnsItBackOn() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Bundle metaData = new Bundle();
        metaData.putBoolean(app.getPackageName() + ".disableGaid", true);
        // Written into the package info before the provider is started, so any read of the app
        // metadata from here on finds the flag.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        IdsFetch.startProvider(app);
        IDs.instance.init(app);
        // Waits for the fetch init queued on the provider's worker, so the getters below see its
        // result.
        IdsFetch.drain();

        assertEquals(new Pair<>("", ResultCode.NOT_ERR), IDs.instance.getGAID());
        final Pair<String, IdType> cuid = IDs.instance.getCUID().first;
        assertEquals(IdType.UUID, cuid.second);

        IDs.instance.enableGaid();
        IdsFetch.drain();
        final String gaid = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        assertEquals(new Pair<>(gaid, ResultCode.NOT_ERR), IDs.instance.getGAID());
        assertEquals(cuid, IDs.instance.getCUID().first);
    }
}
