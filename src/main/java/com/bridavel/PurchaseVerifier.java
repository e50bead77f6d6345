/*
 * Decides whether an object is a User holding an active purchase of one product. Only an object
 * whose class name is exactly User's is checked. The user's signature must be valid, and its
 * purchases are filtered by a product id string built from large integers. The survivors are
 * sorted by time and the latest one must have state 0. A NullPointerException anywhere inside the
 * try ends in false.
 */
package com.bridavel;

import com.bridavel.juicessh.models.Purchase;
import com.bridavel.juicessh.models.User;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PurchaseVerifier {
    // Each value below is text stored as the decimal digits of a big integer's bytes.
    public static String getProductId()
    {
        BigInteger one = BigInteger.valueOf(10471755074L);
        BigInteger two = BigInteger.valueOf(47679379561L);
        BigInteger three = BigInteger.valueOf(57882041102L);
        BigInteger four = BigInteger.valueOf(44340073873L);
        BigInteger five = BigInteger.valueOf(28680799803L);
        BigInteger six = BigInteger.valueOf(9687621075819L);

        // Each piece's decimal text is joined, for example 1 and 23 into "123". The joined
        // number's two's-complement bytes then become a String in the platform's default charset.
        BigInteger twice = new BigInteger(one.toString() +  two.toString() + three.toString() + four.toString() + five.toString() + six.toString());
        return new String(twice.toByteArray());
    }

    public static String decodeLongConstant()
    {
        BigInteger one = BigInteger.valueOf(1361606516837L);
        BigInteger two = BigInteger.valueOf(6105031042448L);
        BigInteger three = BigInteger.valueOf(8668161119879L);
        BigInteger four = BigInteger.valueOf(5161693098030L);
        BigInteger five = BigInteger.valueOf(7152043972751L);
        BigInteger six = BigInteger.valueOf(6981286209935L);
        BigInteger seven = BigInteger.valueOf(1499438042579L);
        BigInteger eight = BigInteger.valueOf(6951474617685L);
        BigInteger nine = BigInteger.valueOf(2927390277267L);
        BigInteger ten = BigInteger.valueOf(74624871794L);

        BigInteger twice = new BigInteger(one.toString() +  two.toString() + three.toString() + four.toString() + five.toString() + six.toString() + seven.toString() + eight.toString() + nine.toString() + ten.toString());
        return new String(twice.toByteArray());
    }

    public static String decodeShortConstant()
    {
        BigInteger one = BigInteger.valueOf(273787029672522L);
        BigInteger two = BigInteger.valueOf(244175256918197L);
        BigInteger three = BigInteger.valueOf(53428575588L);

        BigInteger twice = new BigInteger(one.toString() +  two.toString() + three.toString());
        return new String(twice.toByteArray());
    }

    public static boolean hasActivePurchase(Object user) {
        // Comparing class names exactly means a subclass of User also returns false.
        if (!user.getClass().getName().equals(User.class.getName())) {
            return false;
        }

        try {
            if (!((User) user).isSignatureValid())
                return false;

            List<Purchase> pendingPurchases = new ArrayList<Purchase>();

            // The product id string is rebuilt for every purchase, and a purchase whose product is
            // null throws inside the try.
            for (Purchase p : ((User) user).purchases)
                if (p.product.equals(getProductId()))
                    pendingPurchases.add(p);

            // Sorts in ascending time order: times 5, 9 and 7 become 5, 7, 9, so the purchase at 9
            // ends up last.
            class _TimeComparer implements Comparator<Purchase> {
                @Override
                public int compare(Purchase purchase, Purchase t1) {
                    if (purchase.time.longValue() < t1.time.longValue())
                        return -1;
                    else if (purchase.time.equals(t1.time))
                        return 0;

                    return 1;
                }
            }

            // The most recent matching purchase decides the result.
            Collections.sort(pendingPurchases, new _TimeComparer());
            // An empty filtered list gives false; otherwise only a state of 0 on the last purchase
            // gives true.
            return pendingPurchases.size() > 0 && pendingPurchases.get(pendingPurchases.size() - 1).state == 0;

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return false;
    }
}
