package com.fenvaza.mallcomm.start;

import com.fenvaza.mallcomm.AppTest;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LoginProbeTest extends AppTest {
    @Test
    public void probe() throws Exception {
        ShadowLog.stream = System.out;
        loginAs("anna@coffeecorner.example", "Riverside#2024");
    }
}
