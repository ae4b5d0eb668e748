/*
 * Checks that Md5Hasher.digest returns the 32-character lowercase hex MD5 of each string: the
 * empty string, short inputs, a 62-character input that needs a second 64-byte block once padding
 * is added, and an 80-character input longer than one block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Md5HasherTest {
    @Test
    public void digestsTheRfc1321TestSuite() {
        Md5Hasher md5 = new Md5Hasher();
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5.digest(""));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", md5.digest("a"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.digest("abc"));
        assertEquals("f96b697d7cb7938d525a2f31aaf161d0", md5.digest("message digest"));
        assertEquals("c3fcd3d76192e4007dfb496cca67e13b", md5.digest("abcdefghijklmnopqrstuvwxyz"));
        assertEquals("d174ab98d277d9f5a5611c2c9f419d9f",
                md5.digest("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"));
        assertEquals("57edf4a22be3c955ac49da2e2107b67a",
                md5.digest("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
    }
}
