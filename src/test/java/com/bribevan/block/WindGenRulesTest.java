/*
 * Checks how a wind generator judges its column of parts, and how its output per tick is worked
 * out and shown in hundredths.
 */
package com.bribevan.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class WindGenRulesTest {

    /**
     * Every index below pillars is a pillar and every index from there up is top, so the scan
     * meets top right after the pillars.
     */
    private static WindGenRules.Scan column(int pillars, WindGenRules.Part top) {
        return WindGenRules.scan(i -> i < pillars ? WindGenRules.Part.PILLAR : top);
    }

    @Test
    void scanJudgesTheColumn() {
        assertEquals(new WindGenRules.Scan(WindGenRules.Status.NO_FAN, 8), column(8, WindGenRules.Part.END));
        assertEquals(new WindGenRules.Scan(WindGenRules.Status.TOO_SHORT, 7), column(7, WindGenRules.Part.END));
        assertEquals(new WindGenRules.Scan(WindGenRules.Status.INCOMPLETE, 9), column(9, WindGenRules.Part.OTHER));
        // A 100-pillar column stops the scan at 41 and reports TOO_TALL.
        assertEquals(new WindGenRules.Scan(WindGenRules.Status.TOO_TALL, 41), column(100, WindGenRules.Part.END));
    }

    @Test
    void outputFollowsHeightAndIsShownInHundredths() {
        assertEquals(7.5, WindGenRules.outputPerTick(40, 1.0), 1e-9);
        assertEquals(11.25, WindGenRules.outputPerTick(115, 1.0), 1e-9);
        assertEquals(0.0, WindGenRules.outputPerTick(200, -1.0), 1e-9);
        assertEquals("11.25", WindGenRules.formatCenti(WindGenRules.toCenti(11.25)));
        // Trailing zeros are dropped, so 1250 shows as "12.5" and a whole value shows no decimals,
        // as "30".
        assertEquals("12.5", WindGenRules.formatCenti(1250));
        assertEquals("30", WindGenRules.formatCenti(WindGenRules.toCenti(WindGenRules.outputPerTick(160, 2))));
    }
}
