// Stand-in for the support library's ArraySet (not served by any registry here): a plain set.
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
