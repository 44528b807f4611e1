// Stand-in for the maker's commons library class LockerByKey, written from its callers in this project.
package org.talend.commons.utils.threading.lockerbykey;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One ReentrantLock per key. A key's lock is forgotten once no thread holds it or waits for it, so the keys
 * met over time do not pile up.
 */
public class LockerByKey<K> implements ILockerByKey<K> {

    private static final class Entry {

        private final ReentrantLock lock = new ReentrantLock();

        /** holds plus waits, guarded by the map */
        private int users;
    }

    private final Map<K, Entry> entries = new HashMap<>();

    @Override
    public void lockInterruptibly(K key) throws InterruptedException {
        Entry entry;
        synchronized (entries) {
            entry = entries.computeIfAbsent(key, k -> new Entry());
            entry.users++;
        }
        try {
            entry.lock.lockInterruptibly();
        } catch (InterruptedException e) {
            release(key, entry);
            throw e;
        }
    }

    @Override
    public void unlock(K key) {
        Entry entry;
        synchronized (entries) {
            entry = entries.get(key);
        }
        if (entry == null || !entry.lock.isHeldByCurrentThread()) {
            throw new IllegalMonitorStateException("The current thread does not hold the lock of " + key);
        }
        entry.lock.unlock();
        release(key, entry);
    }

    private void release(K key, Entry entry) {
        synchronized (entries) {
            if (--entry.users == 0) {
                entries.remove(key);
            }
        }
    }
}
