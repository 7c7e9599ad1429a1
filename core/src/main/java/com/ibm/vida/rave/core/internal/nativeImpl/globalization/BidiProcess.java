/*
 * Finds the base text direction of a string from its first character whose Unicode directionality
 * is strongly left-to-right or right-to-left.
 */
package com.ibm.vida.rave.core.internal.nativeImpl.globalization;

public class BidiProcess {

    /**
     * Returns 0 for left-to-right, 1 for right-to-left and -1 when no strong character exists,
     * e.g. an empty string or one of only digits and spaces; "12 abc" gives 0 because the digits
     * are weak and skipped. A null string throws.
     */
    public static int determineDirection(final String s) {
        for (int i = 0; i < s.length(); i++) {
            byte directionality = Character.getDirectionality(s.charAt(i));
            if (isLtr(directionality)) {
                return 0;
            } else if (isRtl(directionality)) {
                return 1;
            }
        }
        return -1;
    }

    /**
     * Arabic letters and the right-to-left embedding and override marks count as right-to-left
     * here.
     */
    private static boolean isRtl(Byte baseTextDirection) {
        return baseTextDirection == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                || baseTextDirection == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ||
                baseTextDirection == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING ||
                baseTextDirection == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE;
    }

    private static boolean isLtr(Byte baseTextDirection) {
        return baseTextDirection == Character.DIRECTIONALITY_LEFT_TO_RIGHT
                || baseTextDirection == Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING
                || baseTextDirection == Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE;
    }
}
