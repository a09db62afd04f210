/*
 * Keeps a fixed number of recently fetched variable bindings, keyed by node name, port and
 * community. They sit in a ring of preallocated buckets indexed by a Hashtable. head points at the
 * least recently used slot: put fills it and advances head, evicting that slot's previous key,
 * while a hit moves its bucket just behind head, the most recent position. get returns an entry
 * only while it is younger than the caller's timeout.
 */
package com.qualelio.services.protocol.snmp;

import com.qualelio.util.Assert;

import java.util.Hashtable;

class SnmpVarBindCache {
    private static final char SEPARATOR = ':';
    private static final int DEFAULT_CAPACITY = 500;

    private int capacity;
    private VarBindBucket head;
    private Hashtable table;

    SnmpVarBindCache() {
        makeSnmpVarBindCache(DEFAULT_CAPACITY);
    }

    SnmpVarBindCache(int size) {
        makeSnmpVarBindCache(size);
    }

    SnmpVarBind get(String nodeName, int nodePort, String community, long timeoutInterval) {
        // For example, "router1", 161 and "ops" give the key "router1:161:ops".
        String key = buildKey(nodeName, nodePort, community);
        VarBindBucket bucket = (VarBindBucket) table.get(key);

        if (bucket == null) {
            return null;
        } else if (bucket.time > (System.currentTimeMillis() - timeoutInterval)) {
            moveToFront(bucket);
            return bucket.value;
        } else {
            return null;
        }
    }

    private String buildKey(String nodeName, int nodePort, String community) {
        StringBuffer sb = new StringBuffer();
        sb.append(nodeName);
        sb.append(SEPARATOR);
        sb.append(nodePort);
        sb.append(SEPARATOR);
        sb.append(community);
        return sb.toString();
    }

    private void moveToFront(VarBindBucket bucket) {
        // When the bucket is head, advancing head already puts it in the most recent position.
        if (head == bucket) {
            head = head.next;
            return;
        }
        // Unlink the bucket, then splice it in between head.prev and head.
        bucket.prev.next = bucket.next;
        bucket.next.prev = bucket.prev;
        head.prev.next = bucket;
        bucket.prev = head.prev;
        bucket.next = head;
        head.prev = bucket;
    }

    void makeSnmpVarBindCache(int size) {
        this.capacity = size;
        table = new Hashtable(size);

        // Link the list into a circle
        head = new VarBindBucket();
        head.next = head;
        head.prev = head;

        // The bucket made above plus size-1 inserted after head gives a ring of exactly size
        // buckets.
        for (int i = 1; i < size; i++) {
            VarBindBucket bucket = new VarBindBucket();

            bucket.next = head.next;
            bucket.next.prev = bucket;
            bucket.prev = head;
            head.next = bucket;
        }
    }

    void put(SnmpVarBind value, String nodeName, int nodePort, String community, long timestamp) {
        String key = buildKey(nodeName, nodePort, community);
        VarBindBucket bucket = (VarBindBucket) table.get(key);

        if (bucket == null) {
            // Reusing head overwrites the oldest slot, so its old key must leave the table first.
            if (head.key != null)
                table.remove(head.key);
            head.value = value;
            head.key = key;
            head.time = timestamp;
            table.put(key, head);
            head = head.next;
        } else {
            bucket.value = value;
            bucket.time = timestamp;
            moveToFront(bucket);
        }
    }

    /**
     * Walking capacity steps either way returns to head only when the ring has exactly that many
     * buckets and its links agree.
     */
    void testIntegrity() {
        VarBindBucket headWalker = head;
        VarBindBucket tailWalker = head;
        for (int i = 0; i < capacity; i++) {
            headWalker = headWalker.next;
            tailWalker = tailWalker.prev;
        }

        Assert.isTrue(headWalker == head, "Forward walker failed!");
        Assert.isTrue(tailWalker == head, "Backward walker failed!");
        Assert.isTrue(table.size() <= capacity, "Hashtable has too many elements!");
    }

    // One slot of the circular cache list
    class VarBindBucket {
        SnmpVarBind value;
        String key;
        /**
         * get compares this with System.currentTimeMillis, so timestamps given to put must use the
         * same clock.
         */
        long time;
        VarBindBucket next;
        VarBindBucket prev;
    }
}
