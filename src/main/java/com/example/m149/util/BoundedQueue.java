/*
 * Wraps a LinkedList and forwards every Queue call to it; only offer() looks at capacity, evicting
 * from the head before it appends.
 */
package com.example.m149.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

// Queue whose offer() drops the oldest element once capacity is reached; add() is not bounded.
public class BoundedQueue<E> implements Queue<E> {

    /**
     * Package-private, so code in the same package can grow it past the bound; LinkedList also
     * accepts null elements.
     */
    Queue<E> delegate = new LinkedList<>();
    /**
     * Never changes after construction. Zero or a negative value behaves like one: the size check
     * fails, poll() on the empty list returns null, and the element is still appended.
     */
    private int capacity;

    public BoundedQueue(int size) {
        capacity = size;
    }

    @Override
    public boolean add(E e) {
        return delegate.add(e);
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        return delegate.addAll(collection);
    }

    @Override
    public void clear() {
        delegate.clear();
    }

    @Override
    public boolean contains(Object object) {
        return delegate.contains(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return delegate.containsAll(collection);
    }

    @Override
    public E element() {
        // Throws NoSuchElementException when the queue is empty, where peek() returns null;
        // remove() and poll() differ in the same way.
        return delegate.element();
    }

    @Override
    public boolean isEmpty() {
        return delegate.size() == 0;
    }

    @Override
    public Iterator<E> iterator() {
        return delegate.iterator();
    }

    /**
     * Example with capacity 3 holding a, b, c: offer(d) polls a and leaves b, c, d. Each call
     * evicts at most one element, so a queue grown past capacity through add() stays oversized.
     * LinkedList.offer returns true, so this method does too.
     */
    @Override
    public boolean offer(E e) {
        if (delegate.size() < capacity) {
            return delegate.offer(e);
        } else {
            delegate.poll();
            return delegate.offer(e);
        }
    }

    @Override
    public E peek() {
        return delegate.peek();
    }

    @Override
    public E poll() {
        return delegate.poll();
    }

    @Override
    public E remove() {
        return delegate.remove();
    }

    @Override
    public boolean remove(Object object) {
        return delegate.remove(object);
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        return delegate.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        return delegate.retainAll(collection);
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public Object[] toArray() {
        return delegate.toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return delegate.toArray(array);
    }
}
