/*
 * Renders a scale message for tracing as "[a, b, ...]", naming protocol control bytes and showing
 * other bytes as characters.
 */
package com.mt.jpos;

public class ScaleMessageFormatter implements MettlerScaleConst {
    public static String format(byte[] message) {
        if (message.length == 0) return "[]";
        String res = "[";
        for(byte b : message) res += formatChar(b) + ", ";
        // This drops the trailing ", " after the last item, so {STX, '1', ETX} gives "[STX, 1,
        // ETX]".
        return res.substring(0, res.length()-2) + "]";
    }

    private static String formatChar(byte b) {
        switch(b) {
        case ENQ : return "ENQ";
        case STX : return "STX";
        case ETX : return "ETX";
        case EOT : return "EOT";
        case ACK : return "ACK";
        case NAK : return "NAK";
        case CR  : return "CR";
        case ESC : return "ESC";
        default  : return String.valueOf((char)b);
        }
    }
}
