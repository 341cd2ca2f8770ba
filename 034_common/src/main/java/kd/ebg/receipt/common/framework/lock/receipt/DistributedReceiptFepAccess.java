/*
 * Receipt-side twin of DistributedFepAccess: a Curator InterProcessSemaphoreV2 from ClusterManager
 * limits how many holders across the cluster work under one key at once. lock stores each lease
 * under the current thread's name, and release looks it up by that name, so both calls must run on
 * the same thread. It differs from the general version mainly in its log levels and messages, and
 * in logging the error of a timed lock before rethrowing it.
 */
package kd.ebg.receipt.common.framework.lock.receipt;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.cluster.ClusterManager;
import kd.ebg.receipt.common.exception.EBConnection;
import kd.ebg.receipt.common.exception.EBExceiptionUtil;
import kd.ebg.receipt.common.framework.lock.FEPAccess;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.apache.curator.CuratorConnectionLossException;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreV2;
import org.apache.curator.framework.recipes.locks.Lease;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistributedReceiptFepAccess implements FEPAccess {
    private static Logger logger = LoggerFactory.getLogger(DistributedReceiptFepAccess.class);

    private String key;

    /**
     * At least 1, because the constructor turns zero or negative input into 1.
     */
    private int concurrencyCount;

    private InterProcessSemaphoreV2 semaphore;

    /**
     * Maps a thread name to its held lease; locking twice on one thread overwrites the first
     * entry.
     */
    private ConcurrentMap<String, Lease> leaseConcurrentMap;

    public DistributedReceiptFepAccess(String key, int concurrencyCount) {
        this.key = key;
        if (concurrencyCount > 0) {
            this.concurrencyCount = concurrencyCount;
        } else {
            this.concurrencyCount = 1;
        }

        // Created once with the adjusted limit, so the semaphore never sees a count below 1.
        this.semaphore = SpringContextUtil.getBean(ClusterManager.class).getSemaphore(key, this.concurrencyCount);
        this.leaseConcurrentMap = new ConcurrentHashMap<>();
    }

    @Override
    public void lock() {
        boolean isConnected = SpringContextUtil.getBean(ClusterManager.class).isConnection();
        try {
            // Thrown inside the try, so a lost connection is wrapped by the first catch branch
            // with its message appended.
            if (!isConnected) {
                throw new EBConnection(ResManager.loadKDString("失去与zookeeper连接",
                        "DistributedReceiptFepAccess_0",
                        "ebg-receipt-common",
                        new Object[0]));
            }
            logger.info("准备获取回单分布式授权");
            // Waits with no time limit until one of the key's leases is returned elsewhere, when
            // all of them are taken.
            Lease acquire = this.semaphore.acquire();
            this.leaseConcurrentMap.put(Thread.currentThread().getName(), acquire);
            logger.info("获取回单分布式授权成功");
        } catch (Exception e) {
            // Every failure becomes a login access exception carrying the cause; ZooKeeper
            // connection loss gets its own message, and anything else gets the generic one.
            if (e instanceof EBConnection) {
                throw EBExceiptionUtil.loginAccessException(String.format(ResManager.loadKDString("获取回单分布式锁失败,%s", "DistributedReceiptFepAccess_4",
                        "ebg-receipt-common",
                        new Object[0]), e.getMessage()), e);
            } else if (e instanceof CuratorConnectionLossException || e instanceof KeeperException.ConnectionLossException) {
                throw EBExceiptionUtil.loginAccessException(ResManager.loadKDString("获取回单分布式锁失败,失去与zookeeper连接",
                        "DistributedReceiptFepAccess_2", "ebg-receipt-common", new Object[0]), e);
            } else {

                throw EBExceiptionUtil.loginAccessException(ResManager.loadKDString("获取回单分布式锁失败",
                        "DistributedReceiptFepAccess_3",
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
                        "DistributedReceiptFepAccess_0",
                        "ebg-receipt-common",
                        new Object[0]));
            }
            logger.info("准备获取回单分布式授权");
            // On a timeout Curator returns null, which ConcurrentHashMap.put rejects with
            // NullPointerException, so the timeout is logged and reported through the generic
            // branch.
            Lease acquire = this.semaphore.acquire(time, TimeUnit.SECONDS);
            this.leaseConcurrentMap.put(Thread.currentThread().getName(), acquire);
            logger.info("获取回单分布式授权成功");
        } catch (Exception e) {
            // Logs only the message text, before the exception is classified and rethrown.
            logger.error("获取回单分布式锁异常：{}", e.getMessage());
            if (e instanceof EBConnection) {
                throw EBExceiptionUtil.loginAccessException(String.format(ResManager.loadKDString("获取回单分布式锁失败,%s", "DistributedReceiptFepAccess_4",
                        "ebg-receipt-common",
                        new Object[0]), e.getMessage()), e);
            } else if (e instanceof CuratorConnectionLossException || e instanceof KeeperException.ConnectionLossException) {
                throw EBExceiptionUtil.loginAccessException(ResManager.loadKDString("获取回单分布式锁失败,失去与zookeeper连接",
                        "DistributedReceiptFepAccess_2", "ebg-receipt-common", new Object[0]), e);
            } else {
                throw EBExceiptionUtil.loginAccessException(ResManager.loadKDString("获取回单分布式锁失败",
                        "DistributedReceiptFepAccess_3",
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
            logger.info("当前回单分布式锁个数为：" + this.concurrencyCount);
            // Example: a limit of 1 with 0 participant nodes is free; with 1 node it is not.
            return tempNodes.size() < this.concurrencyCount;
        } catch (Exception e) {
            // A failure while reading the participants reports the lock as free.
            return true;
        }
    }

    @Override
    public void release() {
        // Looks up by thread name, so a release from a thread that did not lock finds nothing and
        // only logs.
        Lease lease = this.leaseConcurrentMap.get(Thread.currentThread().getName());
        if (Objects.nonNull(lease)) {
            this.semaphore.returnLease(lease);
            // The entry is removed after the lease goes back, so a repeated release on the same
            // thread takes the no-lease branch.
            this.leaseConcurrentMap.remove(Thread.currentThread().getName());
            logger.info("释放回单分布式授权成功");
        } else {
            logger.info("当前线程没有获取授权");
        }
    }
}
