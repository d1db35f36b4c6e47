/*
 * Checks that a client ID given to setCUID before init survives the fetch; init is chained on the
 * IDs that setCUID returns. After the worker drains, the getter reports that string typed UUID
 * with NOT_ERR, and the provider's m_get call returns it under the cuid key.
 */
package com.welnetra.piggy.king.free.ids;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import common.IdType;
import common.ResultCode;

@RunWith(RobolectricTestRunner.class)
public class IdsUpgradeTest {

    @Test
    public void clientIdSetBeforeInitIsKeptAsUuid() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        IdsFetch.startProvider(app);
        IDs.instance.setCUID("6f1c2d3e-previous-client").init(app);
        IdsFetch.drain();

        assertEquals(new Pair<>(new Pair<>("6f1c2d3e-previous-client", IdType.UUID), ResultCode.NOT_ERR),
                IDs.instance.getCUID());
        assertEquals("6f1c2d3e-previous-client",
                app.getContentResolver().call(IDsProvider.getUri(app), "m_get", null, null).getString("cuid"));
    }
}
