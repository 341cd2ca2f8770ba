/*
 * Wraps a Curator InterProcessSemaphoreV2 obtained from ClusterManager, so callers across the
 * cluster share a limited number of leases per key. lock either blocks, or waits up to a given
 * number of seconds, for a lease and records it under the current thread's name. release looks up
 * that same thread name and returns the lease, so a lock and its release must run on the same
 * thread. isFree compares the semaphore's participant count with the lease limit.
 */
package kd.ebg.receipt.common.framework.lock;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.cluster.ClusterManager;
import kd.ebg.receipt.common.exception.EBConnection;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.apache.curator.CuratorConnectionLossException;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreV2;
import org.apache.curator.framework.recipes.locks.Lease;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistributedFepAccess implements FEPAccess {
    private static Logger logger = LoggerFactory.getLogger(DistributedFepAccess.class);

    private String key;

    /**
     * Always at least 1, because the constructor maps zero or negative input to 1.
     */
    private int concurrencyCount;

    private InterProcessSemaphoreV2 semaphore;

    /**
     * Maps a thread name to its held lease; a second lock on the same thread replaces the stored
     * entry.
     */
    private ConcurrentMap<String, Lease> leaseConcurrentMap;

    public DistributedFepAccess(String key, int concurrencyCount) {
        this.key = key;
        if (concurrencyCount > 0) {
            this.concurrencyCount = concurrencyCount;
        } else {
            this.concurrencyCount = 1;
        }

        this.semaphore = SpringContextUtil.getBean(ClusterManager.class).getSemaphore(key, this.concurrencyCount);
        this.leaseConcurrentMap = new ConcurrentHashMap<>();
    }

    @Override
    public void lock() {
        // The connection check runs before the try, but its EBConnection is thrown inside the try,
        // so it is wrapped like every other failure.
        boolean isConnected = SpringContextUtil.getBean(ClusterManager.class).isConnection();
        try {
            if (!isConnected) {
                throw new EBConnection(ResManager.loadKDString("失去与zookeeper连接",
                        "DistributedFepAccess_0",
                        "ebg-receipt-common",
                        new Object[0]));
            }
            logger.debug("准备获取分布式授权");
            // Blocks until a lease is free; with a limit of 2 and two leases held elsewhere, this
            // waits for one of them to be returned.
            Lease acquire = this.semaphore.acquire();
            this.leaseConcurrentMap.put(Thread.currentThread().getName(), acquire);
            logger.debug("获取分布式授权成功");
        } catch (Exception e) {
            // Every failure is rethrown as a login access exception with the cause attached. Only
            // the message differs: the connection-state text, ZooKeeper connection loss, or a
            // generic failure.
            if (e instanceof EBConnection) {
                throw EBExceiptionUtil.loginAccessException(String.format(ResManager.loadKDString("获取分布式锁失败,%s", "DistributedFepAccess_4",
                        "ebg-receipt-common",
                        new Object[0]), e.getMessage()), e);
            } else if (e instanceof CuratorConnectionLossException || e instanceof KeeperException.ConnectionLossException) {
                throw EBExceiptionUtil.loginAccessException(ResManager.loadKDString("获取分布式锁失败,失去与zookeeper连接",
                        "DistributedFepAccess_2", "ebg-receipt-common", new Object[0]), e);
            } else {

                throw EBExceiptionUtil.loginAccessException(ResManager.loadKDString("获取分布式锁失败",
                        "DistributedFepAccess_3",
                        "ebg-receipt-common",
                        new Object[0]), e);
            }
        }
    }

    @Override
    public void lock(int time) {
        boolean isConnected = SpringContextUtil.getBean(ClusterManager.class).isConnection();
        try {
            if (!isConnected) {
                throw new EBConnection(ResManager.loadKDString("失去与zookeeper连接",
                        "DistributedFepAccess_0",
                        "ebg-receipt-common",
                        new Object[0]));
            }
            logger.debug("准备获取分布式授权");
            // Curator returns null when no lease arrives within time seconds;
            // ConcurrentHashMap.put then throws NullPointerException, so a timeout ends in the
            // generic failure branch below.
            Lease acquire = this.semaphore.acquire(time, TimeUnit.SECONDS);
            this.leaseConcurrentMap.put(Thread.currentThread().getName(), acquire);
            logger.debug("获取分布式授权成功");
        } catch (Exception e) {
            if (e instanceof EBConnection) {
                throw EBExceiptionUtil.loginAccessException(String.format(ResManager.loadKDString("获取分布式锁失败,%s", "DistributedFepAccess_4",
                        "ebg-receipt-common",
                        new Object[0]), e.getMessage()), e);
            } else if (e instanceof CuratorConnectionLossException || e instanceof KeeperException.ConnectionLossException) {
                throw EBExceiptionUtil.loginAccessException(ResManager.loadKDString("获取分布式锁失败,失去与zookeeper连接",
                        "DistributedFepAccess_2", "ebg-receipt-common", new Object[0]), e);
            } else {
                throw EBExceiptionUtil.loginAccessException(ResManager.loadKDString("获取分布式锁失败",
                        "DistributedFepAccess_3",
                        "ebg-receipt-common",
                        new Object[0]), e);
            }
        }
    }

    @Override
    public boolean isFree() {
        try {
            Collection<String> tempNodes = this.semaphore.getParticipantNodes();
            logger.info("ZK分布式锁当前临时节点的个数：" + tempNodes.size());
            logger.info("当前分布式锁个数为：" + this.concurrencyCount);
            // Example: a limit of 3 with 2 participant nodes gives true, and 3 nodes gives false.
            return tempNodes.size() < this.concurrencyCount;
        } catch (Exception e) {
            // Any error while reading the participants is treated as free.
            return true;
        }
    }

    @Override
    public void release() {
        // Only the lease stored under this thread's name is returned; a thread with no lease just
        // logs a warning, and nothing is thrown.
        Lease lease = this.leaseConcurrentMap.get(Thread.currentThread().getName());
        if (Objects.nonNull(lease)) {
            this.semaphore.returnLease(lease);
            // Removing the entry after the lease is returned makes a later release on this thread
            // fall into the no-lease branch.
            this.leaseConcurrentMap.remove(Thread.currentThread().getName());
            logger.debug("释放分布式授权成功");
        } else {
            logger.warn("当前线程没有获取授权");
        }
    }
}
