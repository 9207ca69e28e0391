/*
 * Supplies the character table and padding character from which Base64Encoder builds its lookup
 * tables.
 */
package com.syravia.codec.base64;

/**
 * Base64 编码使用的字符表和填充字符
 * */
public class Alphabet {

    private String alphabet;
    private String padding;

    public Alphabet() {
        alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        padding = "=";
    }

    /**
     * A custom table always pads with '*'; the encoder reads up to 64 entries from it.
     */
    public Alphabet(String alphabet) {
        // 自定义字符表
        this.alphabet = alphabet;
        //填充字符
        this.padding = "*";
    }

    public String getAlphabet() {
        return this.alphabet;
    }

    public String getPadding() {
        return this.padding;
    }
}
