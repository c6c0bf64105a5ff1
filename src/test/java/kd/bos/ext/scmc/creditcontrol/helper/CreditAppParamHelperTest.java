/*
 * Checks how CreditAppParamHelper decides the credit-control route flag. With no stored value it
 * chooses by whether any ccm_journal record exists and saves that choice. A stored value is read
 * as is, and an update changes only that key.
 */
package kd.bos.ext.scmc.creditcontrol.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import standin.Registry;
import standin.Store;

class CreditAppParamHelperTest {
    private static final String KEY = CreditAppParamHelper.CCM_APPID + "/100000";

    /**
     * Clears the registry, store and system parameters, so each test starts with no journal and no
     * stored flag.
     */
    @BeforeEach
    void reset() {
        Registry.clear();
        Store.clear();
        SystemParamServiceHelper.clear();
        Registry.register(JSON.parseObject("{\"name\": \"ccm_journal\", \"fields\": {\"billno\": \"text\"}}"));
    }

    @Test
    void noJournalInitialisesToNewRouteAndSavesIt() {
        assertTrue(CreditAppParamHelper.useNewCreditCtl());
        // The chosen value is saved as a Boolean under the app's parameter key.
        assertEquals(Boolean.TRUE, SystemParamServiceHelper.all().get(KEY).get(CreditAppParamHelper.USENEWCREDITCTL));
    }

    @Test
    void existingJournalKeepsOldRoute() {
        Store.put("ccm_journal", JSON.parseObject("{\"billno\": \"J1\"}"));
        assertFalse(CreditAppParamHelper.useNewCreditCtl());
        assertEquals(Boolean.FALSE, SystemParamServiceHelper.all().get(KEY).get(CreditAppParamHelper.USENEWCREDITCTL));
    }

    @Test
    void storedValueIsReadAndUpdateKeepsOtherKeys() {
        // The stored value is the string TRUE and still reads as true; the extra key other shows
        // that the update keeps sibling entries.
        SystemParamServiceHelper.all().put(KEY, new JSONObject(Map.of("usenewcreditctl", "TRUE", "other", 1)));
        assertTrue(CreditAppParamHelper.useNewCreditCtl());

        assertTrue(CreditAppParamHelper.updateUseNewCreditCtl(false).isSuccess());
        assertFalse(CreditAppParamHelper.useNewCreditCtl());
        assertEquals(1, SystemParamServiceHelper.all().get(KEY).get("other"));
    }
}
