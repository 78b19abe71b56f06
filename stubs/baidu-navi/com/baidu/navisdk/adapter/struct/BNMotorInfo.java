/* Stand-in for Baidu Navi SDK's com.baidu.navisdk.adapter.struct.BNMotorInfo (not served): the rider's motorbike (plate, plate type, power, displacement). */
package com.baidu.navisdk.adapter.struct;

public class BNMotorInfo {
    public final String plate;
    public final int plateType;
    public final int motorType;
    public final String displacement;

    BNMotorInfo(Builder b) {
        plate = b.plate;
        plateType = b.plateType;
        motorType = b.motorType;
        displacement = b.displacement;
    }

    public static class Builder {
        private String plate = "", displacement;
        private int plateType, motorType;

        public Builder plate(String v) {
            plate = v;
            return this;
        }

        public Builder plateType(int v) {
            plateType = v;
            return this;
        }

        public Builder motorType(int v) {
            motorType = v;
            return this;
        }

        public Builder displacement(String v) {
            displacement = v;
            return this;
        }

        public BNMotorInfo build() {
            return new BNMotorInfo(this);
        }
    }
}
