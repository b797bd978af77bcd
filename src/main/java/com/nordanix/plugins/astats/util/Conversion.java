package com.nordanix.plugins.astats.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Conversion {

    /**
     * Dollars to whole cents, half a cent rounding up: 1.995 gives 200.
     */
    public static Integer usdToCents(BigDecimal usd) {
        // Throws ArithmeticException beyond int range, i.e. above 21474836.47 dollars.
        return usd.movePointRight(2).setScale(0, RoundingMode.HALF_UP).intValueExact();
    }
}
