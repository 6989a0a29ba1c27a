/*
 * Checks EnergyValue's exact big-integer conversions between SE, FE, GE and AE. It also checks how
 * a value splits into whole SE and decimal SE, and the results of add, subtract, min and multiply.
 */
package com.dramerio.iems.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dramerio.iems.energy.EnergyValue.EnergyUnit;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.jupiter.api.Test;

/** 能量单位换算：1 SE = 9×10²⁶ FE = 1×10⁸ GE = 9×10²⁶ AE，且精确无误差 */
class EnergyValueTest {
    /**
     * One SE in FE: 9 followed by 26 zeros.
     */
    private static final BigInteger SE_IN_FE = new BigInteger("900000000000000000000000000");

    private static EnergyValue of(String amount, EnergyUnit unit) {
        return new EnergyValue(new BigInteger(amount), unit);
    }

    @Test
    void unitsConvertExactly() {
        assertEquals(SE_IN_FE, of("1", EnergyUnit.SE).getValueInFE());
        // 1 GE is 9×10²⁶ / 10⁸ = 9×10¹⁸ FE.
        assertEquals(new BigInteger("9000000000000000000"), of("1", EnergyUnit.GE).getValueInFE());
        assertEquals(BigInteger.ONE, of("100000000", EnergyUnit.GE).getSE());
        assertEquals(BigInteger.ONE, of("900000000000000000000000000", EnergyUnit.AE).getSE());
    }

    @Test
    void fractionOfSeKeepsItsDecimals() {
        // 1 SE plus 1 GE is 1 + 10⁻⁸ SE. getSE truncates this to 1, while the decimal form and
        // toString keep 1.00000001.
        EnergyValue value = of("1", EnergyUnit.SE).add(of("1", EnergyUnit.GE));
        assertEquals(BigInteger.ONE, value.getSE());
        assertEquals(new BigDecimal("1.00000001"), value.getSEWithDecimal());
        assertEquals("1.00000001", value.toString());

        // Half an SE given in FE: the whole SE is 0. assertEquals on BigDecimal also compares
        // scale, so the decimal must come back as 0.5, not 0.50.
        EnergyValue half = of("450000000000000000000000000", EnergyUnit.FE);
        assertEquals(BigInteger.ZERO, half.getSE());
        assertEquals(new BigDecimal("0.5"), half.getSEWithDecimal());
    }

    @Test
    void subtractMinAndMultiply() {
        EnergyValue three = of("3", EnergyUnit.SE);
        EnergyValue oneGe = of("1", EnergyUnit.GE);
        // 3 SE − 10⁻⁸ SE = 2.99999999 SE.
        assertEquals(new BigDecimal("2.99999999"), three.subtract(oneGe).getSEWithDecimal());
        // min returns the smaller amount whichever side it is called on.
        assertEquals(oneGe.getValueInFE(), three.min(oneGe).getValueInFE());
        assertEquals(oneGe.getValueInFE(), oneGe.min(three).getValueInFE());
        // 3 SE × 10 = 30 SE.
        assertEquals(BigInteger.valueOf(30), three.multiply(10).getSE());
    }
}
