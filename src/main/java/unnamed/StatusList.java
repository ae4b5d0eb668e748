package unnamed;

/**
 * Growable list of objects. size is public for reading; only the list changes it.
 */
public class StatusList {
    /**
     * Writing size from outside desynchronises it from data; get() does not check against size.
     */
    public int size;
    private Object[] data = new Object[10];

    public StatusList() {
    }

    private void grow() {
        if (size == data.length) {
            // Capacity doubles when full: 10, then 20, then 40.
            Object[] bigger = new Object[data.length * 2];
            System.arraycopy(data, 0, bigger, 0, size);
            data = bigger;
        }
    }

    public void add(Object o) {
        grow();
        data[size++] = o;
    }

    /** Inserts o at index, moving the elements from index on one place right. */
    public void insert(Object o, int index) {
        grow();
        // index must lie in 0..size; grow() runs first so the one-place shift right always fits.
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = o;
        size++;
    }

    public Object get(int index) {
        return data[index];
    }

    /** Removes the first element that is the same object as o; nothing happens if there is none. */
    public void remove(Object o) {
        for (int i = 0; i < size; i++) {
            // Matches by identity (==), not equals, so an equal but distinct object is not
            // removed.
            if (data[i] == o) {
                remove(i);
                return;
            }
        }
    }

    /** Removes the element at index, moving the later elements one place left. */
    public void remove(int index) {
        System.arraycopy(data, index + 1, data, index, size - index - 1);
        // Clearing the freed slot drops the list's reference, so a removed object is not kept
        // alive by the backing array.
        data[--size] = null;
    }

    public void clear() {
        for (int i = 0; i < size; i++) {
            data[i] = null;
        }
        size = 0;
    }

    public boolean isEmpty() {
        return size == 0;
    }
}
