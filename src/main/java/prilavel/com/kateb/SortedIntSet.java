/*
 * Keeps a set of ints in a static array shared by every instance, held in ascending order by
 * insert. insert binary-searches ids, stores the found index or insertion point in searchIndex,
 * and adds the value only if it is absent. append adds at the end without searching.
 */
package prilavel.com.kateb;

public final class SortedIntSet {
    public static int[] ids = new int[0];
    private int searchIndex;

    public static int count() {
        return ids.length;
    }

    public static void append(int value) {
        ids = ArrayUtil.append(ids, value);
    }

    // Inserts the value at its sorted position; returns false if it is already present.
    public final boolean insert(int value) {
        int[] values = ids;
        int high = ids.length - 1;
        int position;
        // An empty array inserts at position 0.
        if(values != null && values.length != 0) {
            int low = 0;

            // Example: in [3, 8, 12], inserting 10 tries 8, then 12, and ends with low 2, giving
            // [3, 8, 10, 12]; inserting 8 finds it at index 1 and returns false.
            while(true) {
                if(low > high) {
                    this.searchIndex = low;
                    position = this.searchIndex;
                    break;
                }

                int middle = (low + high) / 2;
                if(value == values[middle]) {
                    this.searchIndex = middle;
                    position = -1;
                    break;
                }

                if(value < values[middle]) {
                    high = middle - 1;
                    continue;
                }

                low = middle + 1;
            }
        } else {
            position = 0;
        }

        boolean inserted;
        if(position != -1) {
            int[] inserts = new int[]{value};
            ids = ArrayUtil.insert(ids, position, inserts);
            inserted = true;
        } else {
            inserted = false;
        }

        return inserted;
    }
}
