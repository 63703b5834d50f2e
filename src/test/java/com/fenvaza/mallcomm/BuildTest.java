package com.fenvaza.mallcomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvaza.mallcomm.Helpers.PasswordUtils;
import com.fenvaza.mallcomm.oneview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void appNameComesFromTheGeneratedResources() {
        assertEquals("Mallcomm", MallcommApplication.getInstance().getString(R.string.app_name));
    }

    @Test
    public void strongPasswordNeedsEveryCharacterClassAndLength() {
        assertTrue(PasswordUtils.isStrongPassword("Abcdef1!"));
        assertFalse(PasswordUtils.isStrongPassword("abcdef1!"));
        assertFalse(PasswordUtils.isStrongPassword("Abc1!"));
    }
}
