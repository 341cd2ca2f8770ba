package kd.ebg.receipt.common.framework.lock;

/**
 * One handle per bank login; every successful lock must be paired with a release on the same
 * thread.
 */
public interface FEPAccess {
    /**
     *  阻塞线程 直至获取锁
     */
    void lock();

    /**
     * 最多等待 time 秒获取信号量。
     */
    void lock(int time);

    /**
     *  释放锁
     */
    void release();

    /**
     * 判断锁是否空闲
     */
    default boolean isFree(){
        // Implementations that track no holders are always reported free.
        return true;
    }
}
