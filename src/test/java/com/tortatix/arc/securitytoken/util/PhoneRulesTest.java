package com.tortatix.arc.securitytoken.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone rules the bind pages check before a request, and how numbers and names are masked. */
@RunWith(RobolectricTestRunner.class)
public class PhoneRulesTest {

    @Test
    public void bindPhoneFormAcceptsMainlandAndSupportedForeignNumbersOnly() {
        // BindPhoneFragment's send and submit buttons follow isValidAccount(country code, number)
        assertTrue(StringUtils.isValidAccount("86", "13800138000"));
        assertTrue(StringUtils.isValidAccount("+86", "13800138000"));
        assertFalse(StringUtils.isValidAccount("86", "23800138000"));
        assertFalse(StringUtils.isValidAccount("86", "1380013800"));
        assertTrue(StringUtils.isValidAccount("852", "91234567"));
        assertFalse(StringUtils.isValidAccount("852", "912"));
        assertFalse(StringUtils.isValidAccount("852", "9123456789012"));
        assertFalse(StringUtils.isValidAccount("0", "91234567"));
        assertFalse(StringUtils.isValidAccount("1234", "91234567"));
        assertFalse(AccountValidator.isSupportedCountryCode("abc"));
    }

    @Test
    public void storedNumberSplitsBackIntoWhatTheRequestsSend() {
        String mainland = AccountValidator.formatPhoneNumber("86", " 13800138000 ");
        assertEquals("86-13800138000", mainland);
        assertEquals("86", AccountValidator.getCountryCode(mainland));
        assertEquals("13800138000", AccountValidator.stripCountryCode(mainland));
        assertTrue(AccountValidator.isValidPhoneNumber(mainland));
        // the server's bare mainland number is valid too, with no country code
        assertTrue(AccountValidator.isValidPhoneNumber("13800138000"));
        assertEquals("", AccountValidator.getCountryCode("13800138000"));

        String foreign = AccountValidator.formatPhoneNumber("+852", "91234567");
        assertEquals("852-91234567", foreign);
        assertFalse(AccountValidator.isHomeNumber(foreign));
        assertTrue(AccountValidator.isValidPhoneNumber(foreign));
        assertFalse(AccountValidator.isValidPhoneNumber("852-9"));
    }

    @Test
    public void masking() {
        // phone display on VerifyPhoneFragment: 3 + **** + 2, the foreign code kept in front
        assertEquals("138****00", StringUtils.maskAccountDisplay("86-13800138000"));
        assertEquals("852-912****67", StringUtils.maskAccountDisplay("852-91234567"));
        assertEquals("1234", StringUtils.maskAccountDisplay("1234"));
        assertEquals("(-------)", StringUtils.maskAccountDisplay(null));

        // account names in the list
        assertEquals("a**d", StringUtils.maskSecret("abcd"));
        assertEquals("ab****g", StringUtils.maskSecret("abcdefg"));
        assertEquals("abcd****ij", StringUtils.maskSecret("abcdefghij"));
    }
}
