/*
 * Encodes bytes, or ISO-8859-1 text, as Base64 using the character table and padding of an
 * Alphabet, which is the standard table with '=' unless one is given. Both constructors call
 * initTables before any encoding can happen. initTables sets the padding byte and builds an encode
 * table (6-bit value to character) and a decode table (character to value). encode converts text
 * to bytes, runs encodeBytes and reads the result back as ISO-8859-1. encodeBytes maps each full
 * 3-byte group to 4 characters, then writes a padded final unit for a 1- or 2-byte tail.
 */
package com.syravia.codec.base64;

import com.syravia.codec.EncoderException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Base64编码
 */
public class Base64Encoder {

    /**
     * Entry i is the output byte for the 6-bit value i, so only indices 0 to 63 are ever read.
     */
    private byte encodeTable[];
    /**
     * Indexed by character code below 128; holds each table character's position, or -1 for the
     * rest.
     */
    private byte decodeTable[];
    private byte padByte;
    private Alphabet alphabet;

    public Base64Encoder() {
        alphabet = new Alphabet();
        initTables();
    }

    public Base64Encoder(Alphabet alphabet) {
        this.alphabet = alphabet;
        initTables();
    }

    /**
     * 初始化编码和解码表
     */
    private void initTables() {
        // 字符表
        String rawTable = alphabet.getAlphabet();

        // 初始化填充字符
        this.padByte = (byte) alphabet.getPadding().charAt(0);

        // 初始化编码表
        this.encodeTable = buildEncodeTable(rawTable);

        // 初始化解码表
        this.decodeTable = buildDecodeTable(rawTable);
    }

    /**
     * 创建编码表
     */
    private byte[] buildEncodeTable(String rawTable) {
        if (null == rawTable) {
            throw new NullPointerException("rawTable");
        }

        byte[] table = new byte[rawTable.length()];
        for (int i = 0; i < rawTable.length(); i++) {
            table[i] = (byte) rawTable.charAt(i);
        }

        return table;
    }

    /**
     * 创建解码表
     */
    private byte[] buildDecodeTable(String rawTable) {
        if (null == rawTable) {
            throw new NullPointerException("rawTable");
        }
        // ASCII 最大是128
        byte[] table = new byte[128];
        // 全部置为 -1
        for (int i = 0; i < 128; i++) {
            table[i] = -1;
        }

        for (int i = 0; i < rawTable.length(); i++) {
            // The char is cast to byte before indexing, so a table character above 127 gives a
            // negative index and throws.
            table[(byte) rawTable.charAt(i)] = (byte) i;
        }
        return table;
    }

    public String encode(String text) throws EncoderException {
        if (null == text) {
            throw new NullPointerException();
        }

        byte[] srcBytes;
        // Characters outside ISO-8859-1 are rejected first, because getBytes would otherwise
        // replace them silently instead of failing.
        if (!Charset.forName("ISO-8859-1").newEncoder().canEncode(text)) {
            throw new EncoderException("getBytes: characters beyond ISO-8859-1");
        }
        try {
            srcBytes = text.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new EncoderException("getBytes:", e);
        }

        byte[] encBytes = encodeBytes(srcBytes);
        String result = null;
        try {
            // Every output byte comes from the table, so ISO-8859-1 gives exactly one char per
            // byte.
            result = new String(encBytes, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new EncoderException("encode error");
        }
        return result;
    }

    public byte[] encodeBytes(byte srcBytes[]) {
        if (null == srcBytes) {
            throw new NullPointerException("srcBytes");
        }

        // 源数组中的 byte 数量，假定是 n
        final int srcLen = srcBytes.length;
        // 完整的 3 字节组编码后的长度
        final int retLen = (srcLen / 3) * 4;
        // 不足 3 字节的剩余 byte 数量
        final int len1 = srcLen % 3;

        byte ret[];

        // 编码后的长度
        if (len1 > 0) {
            // 不是 3 的倍数，多出一个 4 字节单元
            // 附加填充字符
            ret = new byte[retLen + 4];
            // Padding is written from srcLen onward; the data writes below overwrite every such
            // slot up to the tail's last character, leaving only the trailing one or two as
            // padding.
            for (int i = srcLen; i < ret.length; i++) {
                ret[i] = this.padByte;
            }
        } else {
            // 正好是 3 的倍数，无需填充
            ret = new byte[retLen];
        }

        byte byte0, byte1, byte2;
        byte byte3, byte4, byte5, byte6;

        // 完整的 3 字节组数量
        final int len2 = srcLen / 3;

        int n;
        // For example, "Man" is 0x4D 0x61 0x6E, which splits into 6-bit values 19, 22, 5 and 46
        // and gives "TWFu" with the default table; the & 0x3F and & 0xFF masks keep the sign bits
        // of negative bytes out of each index.
        for (int i = 0; i < len2; i++) {
            n = i * 3;
            // 第 0 个byte
            byte0 = srcBytes[n];
            // 第 1 个byte
            byte1 = srcBytes[n + 1];
            // 第 2 个byte
            byte2 = srcBytes[n + 2];

            // byte0 的高6位
            byte3 = this.encodeTable[(byte0 >> 2) & 0x3F];
            // byte0 的低2位
            // byte1 的高4位
            byte4 = this.encodeTable[(byte0 << 4 | ((byte1 & 0xFF) >> 4)) & 0x3F];
            // byte1 的低4位
            // byte2 的高2位
            byte5 = this.encodeTable[(byte1 << 2 | ((byte2 & 0xFF) >> 6)) & 0x3F];
            // byte2 的低6位
            byte6 = this.encodeTable[byte2 & 0x3F];

            n = i * 4;
            ret[n] = byte3;
            ret[n + 1] = byte4;
            ret[n + 2] = byte5;
            ret[n + 3] = byte6;
        }

        // 假定源数组中的 byte 数量为 m
        // m = 3n + 1
        // m = 3n + 2
        int dst = len2 * 4;

        // One leftover byte yields two characters and two padding bytes, e.g. "M" (0x4D) gives
        // values 19 and 16, which is "TQ==" with the default table.
        if (1 == len1) {
            n = srcLen - 1;
            byte0 = srcBytes[n];
            // 0xFC = (1111 1100)
            byte1 = this.encodeTable[((byte0 & 0xFC) >> 2)];
            // 0x03 = (0000 0011)
            ret[dst] = byte1;
            dst++;
            // byte0 的低2位转换为一个新字节
            ret[dst] = this.encodeTable[((byte0 & 0x03) << 4)];
            // 其余位置为填充字符
        } else if (2 == len1) {
            // Two leftover bytes yield three characters and one padding byte, e.g. "Ma" gives
            // values 19, 22 and 4, which is "TWE=" with the default table.
            n = srcLen - 2;
            byte0 = srcBytes[n];
            byte1 = srcBytes[n + 1];
            // 0xFC = (1111 1100)
            byte2 = this.encodeTable[((byte0 & 0xFC) >> 2)];
            // 0x03 = (0000 0011)
            // 0xF0 = (1111 0000)
            byte3 = this.encodeTable[((byte0 & 0x03) << 4) | ((byte1 & 0xF0) >> 4)];
            n = dst;
            ret[n] = byte2;
            n++;
            ret[n] = byte3;
            // byte1 的后四位转换为一个字节
            // 该字节的最低两个bit 用位移运算置为 0
            // 0x0F = (0000 1111)
            ret[n + 1] = this.encodeTable[(byte1 & 0x0F) << 2];
            // 其余位置为填充字符
        }

        return ret;
    }
}
