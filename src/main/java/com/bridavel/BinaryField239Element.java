/*
 * Represents elements of the binary field GF(2^239) as arrays of 64-bit limbs and does its
 * arithmetic by calling Gf239Arithmetic. Each operation writes into a newly created array and
 * wraps it in a new element, so the receiver and the arguments are left unchanged. Addition and
 * subtraction are the same operation here, and division builds an inverse from repeated squaring
 * and multiplication. The fused operations add their products unreduced in a double-width buffer
 * and reduce once at the end.
 */
package com.bridavel;

import java.math.BigInteger;

public class BinaryField239Element extends FieldElement.FieldElementBase {
    /**
     * The long[] constructor stores the caller's array as is, without copying, so later writes to
     * that array change this element.
     */
    public long[] limbs;

    public BinaryField239Element() {
        this.limbs = Gf2Arithmetic.create();
    }

    public BinaryField239Element(BigInteger x) {
        // Accepts only values from 0 to 2^239 - 1. For example 2^239 has bitLength 240 and is
        // rejected, while 2^239 - 1 has bitLength 239 and is accepted.
        if (x == null || x.signum() < 0 || x.bitLength() > 239) {
            throw new IllegalArgumentException("x value invalid for SecT239FieldElement");
        }

        this.limbs = Gf239Arithmetic.fromBigInteger(x);
    }

    public BinaryField239Element(long[] limbs) {
        this.limbs = limbs;
    }

    @Override
    public FieldElement add(FieldElement b) {
        long[] z = Gf2Arithmetic.create();
        // The argument must also be a BinaryField239Element; any other FieldElement fails the cast
        // with ClassCastException.
        Gf239Arithmetic.add(limbs, ((BinaryField239Element) b).limbs, z);
        return new BinaryField239Element(z);
    }

    @Override
    public FieldElement twice() {
        long[] z = Gf2Arithmetic.create();
        Gf239Arithmetic.twice(this.limbs, z);
        return new BinaryField239Element(z);
    }

    @Override
    public FieldElement divide(FieldElement b) {
        // b^(2^239 - 2) is the inverse of b, formed as the product of b^(2^i) for i = 1..238.
        FieldElement t = b.square(), r = t;
        for (int i = 2; i < 239; i++) {
            t = t.square();
            r = r.multiply(t);
        }
        // The result is this * b^-1. A zero b keeps t and r at zero, so the quotient comes out as
        // zero and no exception is thrown.
        return multiply(r);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof BinaryField239Element)) {
            return false;
        }

        BinaryField239Element other = (BinaryField239Element) obj;
        return Gf2Arithmetic.equal(this.limbs, other.limbs);
    }

    @Override
    public int getFieldSize() {
        return 239;
    }

    @Override
    public FieldElement square() {
        long[] z = Gf2Arithmetic.create();
        Gf239Arithmetic.square(this.limbs, z);
        return new BinaryField239Element(z);
    }

    @Override
    public boolean isZero() {
        return Gf2Arithmetic.isZero(this.limbs);
    }

    @Override
    public int hashCode() {
        // Equal elements have equal limbs and so equal hashes, which keeps hashCode consistent
        // with equals.
        return 0x16caffe ^ ArrayUtils.hash(this.limbs, 0, 4);
    }

    @Override
    public boolean isOne() {
        return Gf2Arithmetic.isOne(this.limbs);
    }

    @Override
    public FieldElement multiply(FieldElement b) {
        long[] z = Gf2Arithmetic.create();
        Gf239Arithmetic.multiply(this.limbs, ((BinaryField239Element) b).limbs, z);
        return new BinaryField239Element(z);
    }

    @Override
    public FieldElement multiplyPlusProduct(FieldElement b, FieldElement x, FieldElement y) {
        // Both entry points compute this*b + x*y the same way.
        return multiplyPlusProductFast(b,x,y);
    }

    @Override
    public FieldElement multiplyPlusProductFast(FieldElement b, FieldElement x, FieldElement y) {
        long[] a = this.limbs;
        long[] bb = ((BinaryField239Element) b).limbs;
        long[] xx = ((BinaryField239Element) x).limbs;
        long[] yy = ((BinaryField239Element) y).limbs;
        long[] aa = Gf2Arithmetic.createExt();
        // Both products go into the same extended buffer before one reduction, which saves a
        // separate reduction and addition.
        Gf239Arithmetic.multiplyAccumulate(a, bb, aa);
        Gf239Arithmetic.multiplyAccumulate(xx, yy, aa);
        long[] zz = Gf2Arithmetic.create();
        Gf239Arithmetic.reduce(aa, zz);
        return new BinaryField239Element(zz);
    }

    @Override
    public FieldElement negate() {
        // In characteristic 2 every element is its own negative.
        return this;
    }

    @Override
    public FieldElement fourthPower() {
        long[] z = Gf2Arithmetic.create();
        Gf239Arithmetic.fourthPower(this.limbs, z);
        return new BinaryField239Element(z);
    }

    @Override
    public FieldElement eighthPower() {
        long[] z = Gf2Arithmetic.create();
        Gf239Arithmetic.eighthPower(this.limbs, z);
        return new BinaryField239Element(z);
    }

    @Override
    public FieldElement squareTimesMultiply(FieldElement x, FieldElement y)
    {
        long[] a = this.limbs;
        long[] b = ((BinaryField239Element) x).limbs;
        long[] c = ((BinaryField239Element) y).limbs;

        long[] tt = Gf2Arithmetic.createExt();
        // Computes this^2 + x*y with one shared reduction, in the same way as
        // multiplyPlusProductFast.
        Gf239Arithmetic.squareAccumulate(a, tt);
        Gf239Arithmetic.multiplyAccumulate(b, c, tt);
        long[] zz = Gf2Arithmetic.create();
        Gf239Arithmetic.reduce(tt, zz);
        return new BinaryField239Element(zz);
    }

    @Override
    public FieldElement squareRepeated(int k) {
        // k = 0 means a^(2^0) = a. Negative k also returns this unchanged rather than failing.
        if (k < 1)
            return this;
        long[] z = Gf2Arithmetic.create();
        Gf239Arithmetic.squareRepeated(limbs, k, z);
        return new BinaryField239Element(z);
    }

    @Override
    public FieldElement plus(FieldElement b) {
        return add(b);
    }

    @Override
    public boolean testBit0() {

        // Reads the constant coefficient, the lowest bit of the lowest limb.
        return (limbs[0] & 1L) != 0L;
    }

    @Override
    public BigInteger toBigInteger() {
        return Gf2Arithmetic.toBigInteger(limbs);
    }

    @Override
    public FieldElement sqrt() {
        long[] z = Gf2Arithmetic.create();
        Gf239Arithmetic.sqrt(limbs, z);
        return new BinaryField239Element(z);
    }

    @Override
    public boolean isBinary() {
        return true;
    }

    @Override
    public int trace() {
        return Gf239Arithmetic.trace(limbs);
    }
}
