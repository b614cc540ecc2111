/*
 * Converts between strings, bytes and lowercase hex text, and computes MD5 digests as hex.
 * StrToHex encodes a string and passes the bytes to BinToHex, while HexToStr reverses this through
 * HexToBin and the same charset. The encoding is UTF-16 big-endian without a byte-order mark
 * ("UnicodeBigUnmarked") by default, or UTF-8. The crossEnds flag swaps each pair of adjacent
 * bytes, which turns big-endian UTF-16 into little-endian order and back. byteToChar and
 * charToByte convert a single char to and from two big-endian bytes.
 */
package lornedor.fsudisk.fsmediaplayers.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StrUtils {
    /**
     * Returns null when MD5 is unavailable. Otherwise it returns the 16-byte digest of the UTF-8
     * bytes as 32 lowercase hex digits.
     */
    public static String StrToMD5(String msg) {
        String res = null;

        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return res;
        }

        byte[] mdBytes = null;
        try {
            mdBytes = messageDigest.digest(msg.getBytes("UTF-8"));
            StringBuilder stringBuilder = new StringBuilder(mdBytes.length * 2);
            for (byte b : mdBytes) {
                // Masking with 0xFF maps a negative byte to 0–255, and the leading "0" keeps two
                // digits per byte, e.g. byte -1 gives "ff" and 5 gives "05". BinToHex formats
                // bytes the same way.
                int v = b & 0xFF;
                stringBuilder.append(((v < 16) ? "0" : "")
                        + Integer.toHexString(v));
            }
            res = stringBuilder.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return res;
        }
        return res;
    }

    public static String BinToHex(byte[] bytes, boolean crossEnds) {
        // The swap is done in place, so the caller's array is changed. Only even lengths of at
        // least 2 are swapped, e.g. {0x00, 0x41} becomes {0x41, 0x00} and prints "4100".
        if (crossEnds && bytes.length >= 2 && (bytes.length % 2 == 0)) {
            for (int i = 0; i < (bytes.length / 2); i++) {
                byte temp = bytes[2 * i + 1];
                bytes[2 * i + 1] = bytes[2 * i + 0];
                bytes[2 * i + 0] = temp;
            }
        }
        StringBuilder stringBuilder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            int v = b & 0xFF;
            stringBuilder.append(((v < 16) ? "0" : "")
                    + Integer.toHexString(v));
        }
        return stringBuilder.toString();
    }

    public static byte[] HexToBin(String hex, boolean crossEnds) {
        // An odd-length string gets a leading zero so each byte has two digits, e.g. "abc" is read
        // as "0abc" and gives 0x0A, 0xBC. A pair that is not hex makes Integer.parseInt throw
        // NumberFormatException, which is not caught here.
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        int length = hex.length() / 2;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            int start = 2 * i;
            int end = start + 2;
            bytes[i] = (byte) Integer.parseInt(hex.substring(start, end), 16);
        }
        // As in BinToHex, odd byte counts are not swapped.
        if (crossEnds && (length % 2 == 0)) {
            for (int i = 0; i < (length / 2); i++) {
                byte temp = bytes[2 * i + 1];
                bytes[2 * i + 1] = bytes[2 * i + 0];
                bytes[2 * i + 0] = temp;
            }
        }
        return bytes;
    }

    public static String StrToHex(String str, boolean utf16, boolean crossEnds) {
        if (str == null || str.length() == 0) {
            return "";
        } else {
            byte[] bytes = null;
            try {
                if (utf16)
                    bytes = str.getBytes("UnicodeBigUnmarked");
                else
                    bytes = str.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // If the charset name is rejected, the bytes come from the platform default
                // charset instead.
                bytes = str.getBytes();
            }
            return BinToHex(bytes, crossEnds);
        }
    }

    /**
     * The default is UTF-16BE with byte swapping, e.g. "A" encodes to 00 41, which is swapped to
     * 41 00 and gives "4100".
     */
    public static String StrToHex(String str) {
        return StrToHex(str, true, true);
    }

    public static String HexToStr(String hex, boolean utf16, boolean crossEnds) {
        if (hex == null || hex.length() == 0) {
            return "";
        } else {
            // crossEnds must match the value used when the hex was produced, or each byte pair
            // decodes in the wrong order.
            byte[] bytes = HexToBin(hex, crossEnds);
            if (bytes == null || bytes.length == 0) {
                return "";
            }
            String res;
            try {
                if (utf16)
                    res = new String(bytes, "UnicodeBigUnmarked");
                else
                    res = new String(bytes, "utf-8");
            } catch (UnsupportedEncodingException e) {
                res = new String(bytes);
                e.printStackTrace();
            }
            return res;
        }
    }

    public static String HexToStr(String hex, boolean crossEnds) {
        return HexToStr(hex, true, crossEnds);
    }

    public static String HexToStr(String hex) {
        return HexToStr(hex, true, true);
    }

    public static char byteToChar(byte[] b) {
        // The first byte is the high half, e.g. {0x12, 0x34} gives char 0x1234. b must hold at
        // least two bytes.
        return (char) (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
    }

    public static byte[] charToByte(char c) {
        byte[] b = new byte[2];
        // This is the inverse of byteToChar, high byte first, e.g. 'A' (0x0041) gives {0x00,
        // 0x41}.
        b[0] = (byte) ((c & 0xFF00) >> 8);
        b[1] = (byte) (c & 0xFF);
        return b;
    }
}
