/*
 * Checks that LibUtil's Encrypt and Decrypt round-trip text deterministically and give an empty
 * string for input that Encrypt did not produce, and that RsaEncrypt output opens with
 * StandInServer.decrypt's private key, including text long enough to need several blocks.
 */
package com.taltetro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.taltetro.acquiringmoney.AppDriver;
import com.taltetro.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibUtilTest {
    private final LibUtil lib = new LibUtil(AppDriver.context());

    @Test
    public void encryptIsDeterministicAndDecryptGivesTheTextBack() {
        // Covers the empty string, Chinese text and supplementary characters, which are surrogate
        // pairs in Java strings.
        for (String text : new String[]{"", "1001", "商户号-门店 2088", "𠀋 emoji 😀"}) {
            String stored = lib.Encrypt(text);
            // Even "" must not be stored as itself.
            assertNotEquals(text, stored);
            assertEquals(stored, lib.Encrypt(text));
            assertEquals(text, lib.Decrypt(stored));
        }
        // Neighbouring inputs must give different stored forms.
        assertNotEquals(lib.Encrypt("1001"), lib.Encrypt("1002"));
    }

    @Test
    public void decryptOfTextThatEncryptNeverMadeIsEmpty() {
        String stored = lib.Encrypt("1001");
        // Cases: empty, plain text, a stored form with its first character cut off, one truncated
        // to 30 characters with "00" appended, and one with a character replaced by 'G'. This
        // assumes a stored form of at least 30 characters.
        for (String garbage : new String[]{"", "1001", "XYZ", stored.substring(1), stored.substring(0, 30) + "00",
                stored.replace(stored.charAt(0), 'G')}) {
            assertEquals(garbage, "", lib.Decrypt(garbage));
        }
    }

    @Test
    public void rsaEncryptOpensWithTheGatewaysPrivateKeyBlockByBlock() {
        String shortText = "2088[sp]store[sp]12.5[sp][sp][sp]";
        StringBuilder longText = new StringBuilder();
        // Over 600 characters, mostly Chinese, is well over one RSA block, so decrypt has to join
        // several 256-byte blocks.
        while (longText.length() < 600) {
            longText.append("商户订单号1234567890");
        }
        for (String text : new String[]{shortText, longText.toString()}) {
            String encrypted = lib.RsaEncrypt(text);
            // Two encryptions of the same text must differ, unlike Encrypt, as PKCS#1 v1.5 padding
            // is random.
            assertNotEquals(lib.RsaEncrypt(text), encrypted);
            assertEquals(text, StandInServer.decrypt(encrypted));
        }
    }
}
