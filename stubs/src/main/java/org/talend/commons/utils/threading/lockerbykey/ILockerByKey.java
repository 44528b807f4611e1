// Stand-in for the maker's commons library interface ILockerByKey, written from its callers in this project.
package org.talend.commons.utils.threading.lockerbykey;

/**
 * A reentrant lock per key: threads locking different keys do not wait for each other.
 */
public interface ILockerByKey<K> {

    void lockInterruptibly(K key) throws InterruptedException;

    /**
     * @throws IllegalMonitorStateException if the current thread does not hold the key's lock
     */
    void unlock(K key);
}
