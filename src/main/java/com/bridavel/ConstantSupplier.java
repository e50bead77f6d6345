/*
 * Immutable, serializable holder whose a() returns the same value, possibly null, on every call,
 * with equality and hashing based on that value and a Suppliers.ofInstance(...) string form.
 */
package com.bridavel;

import com.google.android.gms.internal.measurement.zzde;

import java.io.Serializable;
import java.util.Arrays;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

public final class ConstantSupplier<T> implements zzde<T>, Serializable {
    @NullableDecl
    public final T instance;

    public ConstantSupplier(@NullableDecl T instance) {
        this.instance = instance;
    }

    @Override
    public final T a() {
        return this.instance;
    }

    @Override
    public final boolean equals(@NullableDecl Object obj) {
        if (obj instanceof ConstantSupplier) {
            ConstantSupplier constantSupplier = (ConstantSupplier) obj;
            T t1 = this.instance;
            Object t2 = constantSupplier.instance;
            // Two holders of null are equal; otherwise the result comes from the held value's
            // equals.
            return t1 == t2 || (t1 != null && t1.equals(t2));
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hashes a one-element array, which gives 31 plus the value's hash, or 31 for null.
        return Arrays.hashCode(new Object[]{this.instance});
    }

    @Override
    public final String toString() {
        String valueOf = String.valueOf(this.instance);
        int length = String.valueOf(valueOf).length();
        // 22 covers the fixed text: 21 characters of prefix and 1 closing parenthesis.
        StringBuilder sb = new StringBuilder(length + 22);
        sb.append("Suppliers.ofInstance(");
        sb.append(valueOf);
        sb.append(")");
        return sb.toString();
    }
}
