package com.fenvaza.mallcomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvaza.mallcomm.api.ApiCalls;
import com.fenvaza.mallcomm.result.ApiResult;

import org.junit.Test;

public class ApiServerTest extends AppTest {

    @Test
    public void signedLoginRequestIsReadAndAnsweredFromTheCredentials() throws Exception {
        ApiResult ok = ApiCalls.ProfileApi.authenticate("anna@coffeecorner.example", "Riverside#2024").await();
        assertTrue(ok.isSuccess());
        assertEquals(101, ok.getResultsObject().getInt("id"));
        assertEquals("anna@coffeecorner.example", server.last("profiles/authenticate").get("email"));

        ApiResult wrong = ApiCalls.ProfileApi.authenticate("anna@coffeecorner.example", "riverside#2024").await();
        assertFalse(wrong.isSuccess());
        assertTrue(wrong.isUnauthorised());
    }
}
