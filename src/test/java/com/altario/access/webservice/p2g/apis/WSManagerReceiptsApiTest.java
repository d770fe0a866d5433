package com.altario.access.webservice.p2g.apis;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.altario.CircularConfiguration.ConfigurationManager;
import com.altario.access.webservice.WsTestSupport;
import com.altario.access.webservice.WsTestSupport.Done;
import com.altario.util.DataUtils;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WSManagerReceiptsApiTest {

    private static final String RECEIPTS = "application/vnd.altario.receipts+json";

    @Before
    public void setUp() throws Exception {
        WsTestSupport.setUp(ConfigurationManager.class, WSManagerReceiptsApi.class);
        DataUtils.getAppPreferences().edit().putString("UserGuid", "0f8e6a52-1b7c-4e8a-9d21-5a3c2e7b1001").commit();
    }

    /** A 401 gets a new session token for the stored user (the request is not resent); with it the receipts load. */
    @Test
    public void unauthorizedRequestRefreshesTheToken() throws Exception {
        final SharedPreferences tokens = RuntimeEnvironment.getApplication()
                .getSharedPreferences("authorization.token.preferences", Context.MODE_PRIVATE);
        Done refused = new Done();
        WSManagerReceiptsApi.getInstance().fetchReceipts(refused, null, null, RECEIPTS);
        WsTestSupport.idleUntil(() -> tokens.getString("authorization.token", null) != null);
        assertNull(refused.result);
        assertNull(refused.error);

        Done loaded = new Done();
        WSManagerReceiptsApi.getInstance().fetchReceipts(loaded, null, null, RECEIPTS);
        loaded.await();
        assertNull(loaded.error);
        assertFalse(((List) loaded.result).isEmpty());
    }
}
