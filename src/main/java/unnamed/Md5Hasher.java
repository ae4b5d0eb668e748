/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex characters. digest pads
 * the input into 16-word blocks with toWordArray and runs each block through 64 steps built from
 * ff, gg, hh and ii, which share step, addUnsigned and rotateLeft. After each block it adds that
 * block's starting state back in, and at the end it formats the four state words with wordToHex.
 * The only instance state is the hexDigits table, which is read during formatting, so nothing
 * carries over between calls to digest.
 */
package unnamed;

/**
 * MD5 hash digester
 * Provides a digest method.
 *
 */
public final class Md5Hasher {

    /**
     * Indexed by nibble value 0 to 15; because it is a public, non-final field, any change to it
     * changes every digest this instance formats.
     */
    public String hexDigits = "0123456789abcdef";

    /**
     * Emits the int's four bytes least significant first, two hex digits each with the high nibble
     * first, so 0x12345678 becomes "78563412", the byte order MD5 output uses.
     */
    private String wordToHex(int value) {
        String result = "";
        for (int i = 0; i <= 3; i++) {
            result = new StringBuffer(String.valueOf(result)).append(hexDigits.charAt(value >> i * 8 + 4 & 0xf)).append(hexDigits.charAt(value >> i * 8 & 0xf)).toString();
        }
        return result;
    }

    /**
     * Packs each char into a little-endian word, four per int, then adds the 0x80 marker byte and
     * the bit length, sizing the array to whole 512-bit blocks.
     */
    private static int[] toWordArray(String s) {
        int i;
        // Leaves room for the marker byte and an 8-byte length: 3 chars give (11 >> 6) + 1 = 1
        // block, while 56 chars give (64 >> 6) + 1 = 2 blocks, since the length would not fit
        // after them.
        int blockCount = (s.length() + 8 >> 6) + 1;
        int k = blockCount * 16;
        int buffer[] = new int[k];

        for (i = 0; i < s.length(); i++)
            buffer[i >> 2] |= s.charAt(i) << (i % 4) * 8;

        // After the loop i equals the length, so the marker lands in the byte right after the last
        // char; for "abc", word 0 becomes 0x80636261.
        buffer[i >> 2] |= 128 << (i % 4) * 8;
        // The bit count goes in the second-to-last word as the low half of the 64-bit length, and
        // the last word stays zero.
        buffer[k - 2] = s.length() * 8;
        return buffer;
    }

    /**
     * Sums the low 31 bits, then folds both sign bits into bit 31 with XOR, which gives the same
     * value as Java's wrapping int addition.
     */
    private static int addUnsigned(int x, int y) {
        return (x & 0x7fffffff) + (y & 0x7fffffff) ^ x & 0x80000000 ^ y & 0x80000000;
    }

    /**
     * The >>> stops the bits shifted out on the left from being sign-extended when they re-enter
     * on the right.
     */
    private static int rotateLeft(int value, int bits) {
        return value << bits | value >>> 32 - bits;
    }

    /**
     * One MD5 operation: adds the round function, message word and constant to acc, rotates the
     * sum by s, then adds b.
     */
    private static int step(int f, int acc, int b, int x, int s, int t) {
        acc = addUnsigned(addUnsigned(acc, f), addUnsigned(x, t));
        return addUnsigned(rotateLeft(acc, s), b);
    }

    /**
     * ff, gg, hh and ii differ only in the bitwise mix of b, c and d they pass to step; ff takes
     * c's bits where b is set and d's bits elsewhere.
     */
    private int ff(int acc, int b, int c, int d, int x, int s, int t) {
        return step(b & c | ~b & d, acc, b, x, s, t);
    }

    private int gg(int acc, int b, int c, int d, int x, int s, int t) {
        return step(b & d | c & ~d, acc, b, x, s, t);
    }

    private int hh(int acc, int b, int c, int d, int x, int s, int t) {
        return step(b ^ c ^ d, acc, b, x, s, t);
    }

    private int ii(int acc, int b, int c, int d, int x, int s, int t) {
        return step(c ^ (b | ~d), acc, b, x, s, t);
    }

    /**
     * Starts from the four standard MD5 chaining values and consumes x sixteen words at a time; a
     * null s throws NullPointerException in toWordArray.
     */
    public final String digest(String s) {
        int acc = 0x67452301;
        int b =  0xefcdab89;
        int c =  0x98badcfe;
        int d =  0x10325476;

        int x[] = toWordArray(s);

        // each block is 16 words (512 bits)
        for (int i = 0; i < x.length; i += 16) {
            // Snapshot of the block's input state, added back after the 64 steps.
            int savedA = acc;
            int savedB = b;
            int savedC = c;
            int savedD = d;

            // Each group of four steps updates acc, d, c and b in turn, rotating which variable
            // plays each role; round one reads words 0 to 15 in order.
            acc = ff(acc, b, c, d, x[i + 0], 7, 0xd76aa478);
            d = ff(d, acc, b, c, x[i + 1], 12, 0xe8c7b756);
            c = ff(c, d, acc, b, x[i + 2], 17, 0x242070db);
            b = ff(b, c, d, acc, x[i + 3], 22, 0xc1bdceee);

            acc = ff(acc, b, c, d, x[i + 4], 7, 0xf57c0faf);
            d = ff(d, acc, b, c, x[i + 5], 12, 0x4787c62a);
            c = ff(c, d, acc, b, x[i + 6], 17, 0xa8304613);
            b = ff(b, c, d, acc, x[i + 7], 22, 0xfd469501);

            acc = ff(acc, b, c, d, x[i + 8], 7, 0x698098d8);
            d = ff(d, acc, b, c, x[i + 9], 12, 0x8b44f7af);
            c = ff(c, d, acc, b, x[i + 10], 17, 0xffff5bb1);
            b = ff(b, c, d, acc, x[i + 11], 22, 0x895cd7be);

            acc = ff(acc, b, c, d, x[i + 12], 7, 0x6b901122);
            d = ff(d, acc, b, c, x[i + 13], 12, 0xfd987193);
            c = ff(c, d, acc, b, x[i + 14], 17, 0xa679438e);
            b = ff(b, c, d, acc, x[i + 15], 22, 0x49b40821);

            // Round two reads words starting at 1 and stepping by 5 modulo 16.
            acc = gg(acc, b, c, d, x[i + 1], 5, 0xf61e2562);
            d = gg(d, acc, b, c, x[i + 6], 9, 0xc040b340);
            c = gg(c, d, acc, b, x[i + 11], 14, 0x265e5a51);
            b = gg(b, c, d, acc, x[i + 0], 20, 0xe9b6c7aa);

            acc = gg(acc, b, c, d, x[i + 5], 5, 0xd62f105d);
            d = gg(d, acc, b, c, x[i + 10], 9, 0x2441453);
            c = gg(c, d, acc, b, x[i + 15], 14, 0xd8a1e681);
            b = gg(b, c, d, acc, x[i + 4], 20, 0xe7d3fbc8);

            acc = gg(acc, b, c, d, x[i + 9], 5, 0x21e1cde6);
            d = gg(d, acc, b, c, x[i + 14], 9, 0xc33707d6);
            c = gg(c, d, acc, b, x[i + 3], 14, 0xf4d50d87);
            b = gg(b, c, d, acc, x[i + 8], 20, 0x455a14ed);

            acc = gg(acc, b, c, d, x[i + 13], 5, 0xa9e3e905);
            d = gg(d, acc, b, c, x[i + 2], 9, 0xfcefa3f8);
            c = gg(c, d, acc, b, x[i + 7], 14, 0x676f02d9);
            b = gg(b, c, d, acc, x[i + 12], 20, 0x8d2a4c8a);

            // Round three starts at word 5 and steps by 3 modulo 16.
            acc = hh(acc, b, c, d, x[i + 5], 4, 0xfffa3942);
            d = hh(d, acc, b, c, x[i + 8], 11, 0x8771f681);
            c = hh(c, d, acc, b, x[i + 11], 16, 0x6d9d6122);
            b = hh(b, c, d, acc, x[i + 14], 23, 0xfde5380c);

            acc = hh(acc, b, c, d, x[i + 1], 4, 0xa4beea44);
            d = hh(d, acc, b, c, x[i + 4], 11, 0x4bdecfa9);
            c = hh(c, d, acc, b, x[i + 7], 16, 0xf6bb4b60);
            b = hh(b, c, d, acc, x[i + 10], 23, 0xbebfbc70);

            acc = hh(acc, b, c, d, x[i + 13], 4, 0x289b7ec6);
            d = hh(d, acc, b, c, x[i + 0], 11, 0xeaa127fa);
            c = hh(c, d, acc, b, x[i + 3], 16, 0xd4ef3085);
            b = hh(b, c, d, acc, x[i + 6], 23, 0x4881d05);

            acc = hh(acc, b, c, d, x[i + 9], 4, 0xd9d4d039);
            d = hh(d, acc, b, c, x[i + 12], 11, 0xe6db99e5);
            c = hh(c, d, acc, b, x[i + 15], 16, 0x1fa27cf8);
            b = hh(b, c, d, acc, x[i + 2], 23, 0xc4ac5665);

            // Round four starts at word 0 and steps by 7 modulo 16.
            acc = ii(acc, b, c, d, x[i + 0], 6, 0xf4292244);
            d = ii(d, acc, b, c, x[i + 7], 10, 0x432aff97);
            c = ii(c, d, acc, b, x[i + 14], 15, 0xab9423a7);
            b = ii(b, c, d, acc, x[i + 5], 21, 0xfc93a039);

            acc = ii(acc, b, c, d, x[i + 12], 6, 0x655b59c3);
            d = ii(d, acc, b, c, x[i + 3], 10, 0x8f0ccc92);
            c = ii(c, d, acc, b, x[i + 10], 15, 0xffeff47d);
            b = ii(b, c, d, acc, x[i + 1], 21, 0x85845dd1);

            acc = ii(acc, b, c, d, x[i + 8], 6, 0x6fa87e4f);
            d = ii(d, acc, b, c, x[i + 15], 10, 0xfe2ce6e0);
            c = ii(c, d, acc, b, x[i + 6], 15, 0xa3014314);
            b = ii(b, c, d, acc, x[i + 13], 21, 0x4e0811a1);

            acc = ii(acc, b, c, d, x[i + 4], 6, 0xf7537e82);
            d = ii(d, acc, b, c, x[i + 11], 10, 0xbd3af235);
            c = ii(c, d, acc, b, x[i + 2], 15, 0x2ad7d2bb);
            b = ii(b, c, d, acc, x[i + 9], 21, 0xeb86d391);

            // Feed-forward: without these additions the chaining between blocks would differ from
            // MD5.
            acc = addUnsigned(acc, savedA);
            b = addUnsigned(b, savedB);
            c = addUnsigned(c, savedC);
            d = addUnsigned(d, savedD);
        }

        // Concatenates acc, b, c and d in that order, 8 hex chars each.
        return new StringBuffer(String.valueOf(wordToHex(acc))).append(wordToHex(b)).append(wordToHex(c)).append(wordToHex(d)).toString();
    }

}
