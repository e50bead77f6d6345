package com.bridavel;

import java.math.BigInteger;

import org.bouncycastle.math.field.FiniteField;
import org.bouncycastle.math.field.PolynomialExtensionField;

/**
 * Factories for finite fields.
 */
public abstract class FiniteFieldFactory
{

    public static final FiniteField GF2Field = new PrimeFiniteField(BigInteger.valueOf(2));
    public static final FiniteField GF3Field = new PrimeFiniteField(BigInteger.valueOf(3));

    /**
     * Create a polynomial field of char 2
     *
     * @param exponents The list of exponents where the given polynomial
     *                  has coefficients of 1.  The first element must be 0
     *                  and the array must be strictly increasing
     * @return The finite field as defined by the given polynomial
     */
    public static PolynomialExtensionField createBinaryPolynomialField( int[] exponents )
    {
        // The constant term must be present, so exponents[0] must be 0. An empty array fails here
        // with ArrayIndexOutOfBoundsException.
        if( exponents[0] != 0 )
        {
            throw new IllegalArgumentException( "Irreducible polynomials in GF(2) must have constant term" );
        }

        for( int i = 1; i < exponents.length; ++i )
        {
            // Strictly increasing: {0, 3, 5} passes, while {0, 5, 5} is rejected because
            // duplicates fail too.
            if( exponents[i] <= exponents[i - 1] )
            {
                throw new IllegalArgumentException( "Polynomial exponents must be montonically increasing" );
            }
        }

        return new PolynomialExtensionFieldImpl( GF2Field, new PolynomialExponents( exponents ));
    }

    /**
     * Create a FiniteField for a characteristic p>=2
     *
     * @param characteristic the field characteristic
     * @return The FiniteField representing GF(p)
     */
    public static FiniteField createPrimeField( BigInteger characteristic )
    {
        final int minChar = 2;

        int bits = characteristic.bitLength();

        // bitLength below 2 means 0 or 1; signum also rejects negatives.
        if( characteristic.signum() <= 0 || bits < minChar )
        {
            throw new IllegalArgumentException( "'characteristic' must be >= 2" );
        }

        // bitLength below 3 leaves only 2 or 3 (3 is binary 11, two bits), so the shared instances
        // are returned instead of new ones.
        if( bits < 3 )
        {
            switch (characteristic.intValue())
            {
                case 2:
                    return GF2Field;
                case 3:
                    return GF3Field;
            }
        }

        return new PrimeFiniteField( characteristic );
    }
}
