package com.dramerio.iems.energy;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * 能量值（不可变）
 *
 * 内部以 FE 为最小单位精确保存：1 SE = 9×10²⁶ FE = 1×10⁸ GE = 9×10²⁶ AE，
 * 所以每种单位都是整数个 FE，换算与加减都没有误差。
 */
public final class EnergyValue {

    /**
     * 能量单位及其对应的 FE 数量
     */
    public enum EnergyUnit {
        SE(new BigInteger("900000000000000000000000000")), // 1 SE = 9×10²⁶ FE
        FE(BigInteger.ONE),
        GE(new BigInteger("9000000000000000000")),          // 1 GE = 9×10¹⁸ FE（1 SE = 1×10⁸ GE）
        AE(BigInteger.ONE);                                  // 1 AE = 1 FE（1 SE = 9×10²⁶ AE）

        private final BigInteger feValue;

        EnergyUnit(BigInteger feValue) {
            this.feValue = feValue;
        }
    }

    private static final EnergyValue ZERO = new EnergyValue(BigInteger.ZERO, EnergyUnit.FE);

    // 以 FE 计的能量
    private final BigInteger fe;

    public EnergyValue(BigInteger value, EnergyUnit unit) {
        this.fe = value.multiply(unit.feValue);
    }

    public static EnergyValue zero() {
        return ZERO;
    }

    public EnergyValue add(EnergyValue other) {
        return new EnergyValue(fe.add(other.fe), EnergyUnit.FE);
    }

    public EnergyValue subtract(EnergyValue other) {
        return new EnergyValue(fe.subtract(other.fe), EnergyUnit.FE);
    }

    public EnergyValue multiply(long factor) {
        return new EnergyValue(fe.multiply(BigInteger.valueOf(factor)), EnergyUnit.FE);
    }

    public EnergyValue min(EnergyValue other) {
        return fe.compareTo(other.fe) <= 0 ? this : other;
    }

    public boolean isZero() {
        return fe.signum() == 0;
    }

    /**
     * 整数 SE（不足 1 SE 的部分舍去）
     */
    public BigInteger getSE() {
        return fe.divide(EnergyUnit.SE.feValue);
    }

    /**
     * 带小数的 SE（保留 50 位小数）
     */
    public BigDecimal getSEWithDecimal() {
        return new BigDecimal(fe).divide(new BigDecimal(EnergyUnit.SE.feValue), 50, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    public BigInteger getValueInFE() {
        return fe;
    }

    /**
     * 以 SE 表示的数值（不带单位）
     */
    @Override
    public String toString() {
        return getSEWithDecimal().toPlainString();
    }
}
