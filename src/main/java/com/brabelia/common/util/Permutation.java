/*
 * Yields each order of the given items as a new array. The iterator keeps an index array that
 * starts as 0..n-1. Each next call copies the items in that index order, then advances the indexes
 * to their next lexicographic order. hasNext turns false once the last, descending order has been
 * returned. Orders count positions, not values, so equal items still give n! arrays.
 */
package com.brabelia.common.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Generates every order of a set of items (n! arrays), one new array per order.
 */
public class Permutation {

    private Object[] items;

    public Permutation(Object[] items) {
        this.items = items;
    }

    /**
     * @return an Iterator of Object[], one for each order of the items
     */
    public Iterator generate() {
        return new Iterator() {
            private int[] index = initial();
            private boolean more = true;

            private int[] initial() {
                int[] result = new int[items.length];
                for (int i = 0; i < result.length; i++) {
                    result[i] = i;
                }
                return result;
            }

            public boolean hasNext() {
                return more;
            }

            public Object next() {
                if (!more) {
                    throw new NoSuchElementException();
                }
                Object[] order = new Object[items.length];
                for (int i = 0; i < index.length; i++) {
                    order[i] = items[index[i]];
                }
                // Advancing after the array is built means the last order is still returned; an
                // empty item array gives one empty array, because advance finds no pivot.
                more = advance();
                return order;
            }

            /* next index order in lexicographic order */
            private boolean advance() {
                // Finds the rightmost i with index[i] < index[i+1]. For [0,2,1] this gives i=0 and
                // then j=2 (value 1); the swap makes [1,2,0], and reversing the tail makes
                // [1,0,2].
                int i = index.length - 2;
                while (i >= 0 && index[i] > index[i + 1]) {
                    i--;
                }
                if (i < 0) {
                    return false;
                }
                int j = index.length - 1;
                while (index[j] < index[i]) {
                    j--;
                }
                swap(i, j);
                for (int k = i + 1, l = index.length - 1; k < l; k++, l--) {
                    swap(k, l);
                }
                return true;
            }

            private void swap(int i, int j) {
                int t = index[i];
                index[i] = index[j];
                index[j] = t;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
