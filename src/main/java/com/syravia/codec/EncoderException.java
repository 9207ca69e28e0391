/*
 * Checked exception that the codec throws when encoding fails, built from a message, a cause,
 * both, or neither.
 */
package com.syravia.codec;

public class EncoderException extends Exception {
    private static final long serialVersionUID = -6996716920966777362L;

    public EncoderException() {}

    public EncoderException(String s) {
        super(s);
    }

    public EncoderException(String s, Throwable e) {
        super(s, e);
    }

    public EncoderException(Throwable e) {
        super(e);
    }
}
