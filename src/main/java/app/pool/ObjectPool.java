/*
 * Keeps up to a fixed number of spare objects as a stack. items[0..size-1] hold the pooled
 * objects, and every slot from size onward is null. acquire pops the newest object, and release
 * pushes one after an identity check that scans the occupied slots.
 */
package app.pool;

/**
 * 固定容量的对象池，非线程安全。
 */
public final class ObjectPool {

    public final Object[] items;
    public int           size;

    /**
     * @param maxPoolSize 池中保留的最大空闲对象数
     * @throws IllegalArgumentException 如果 maxPoolSize <= 0
     */
    public ObjectPool(int maxPoolSize) {
        if (maxPoolSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        items = new Object[maxPoolSize];
    }

    /**
     * 从池中获取一个空闲对象（后进先出）。
     *
     * @return 空闲对象，如果池为空则返回 {@code null}
     */
    public final Object acquire() {
        final int s = size;
        if (s <= 0) {
            return null;
        }
        final int lastIndex = s - 1;
        final Object[] currentItems = this.items;
        final Object item = currentItems[lastIndex];

        currentItems[lastIndex] = null; // 清除池中的引用
        size = lastIndex; // s - 1
        return item;
    }

    /**
     * 将一个对象放回池中；池已满时直接丢弃。
     *
     * @param item 放回的对象
     * @throws IllegalStateException 如果对象已在池中
     */
    public final void release(Object item) {
        final int s = size;

        boolean found = false;
        if(s != 0) {
            for (int i = 0; i < s; i++) {
                if (items[i] == item) {
                    found = true;
                    break;
                }
            }
            if (found) {
                throw new IllegalStateException("Already in the pool!");
            }
        }
        final Object[] currentItems = this.items;
        // When the pool is full the object is simply not stored. For example, with capacity 2
        // holding a and b, releasing c leaves the pool unchanged and the next acquire returns b.
        if(s != currentItems.length) {
            currentItems[s] = (Object) item;
            size = s + 1;
        }
    }
}
