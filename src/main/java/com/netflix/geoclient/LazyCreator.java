package com.netflix.geoclient;

import java.util.concurrent.atomic.AtomicReference;

public class LazyCreator <T> {
    private final Creator<T> creator;
    private final AtomicReference<Holder> ref = new AtomicReference<Holder>(new Holder());

    private class Holder {
        private volatile T value;
        private volatile boolean valueIsSet = false;

        synchronized T get() {
            if (!valueIsSet) {
                value = creator.create();
                valueIsSet = true;
                ref.set(new Holder() {
                    @Override
                    T get() {
                        // this is safe, because the value field is volatile
                        // so any modifications to it will be visible to
                        // this thread even if there is no lock
                        return value;
                    }
                });
            }
            return value;
        }
    }

    public interface Creator<T> {
        T create();
    }

    public LazyCreator(Creator<T> creator) {
        this.creator = creator;
    }

    public T get() {
        // no locks here at all. About as fast as getting an object out of a volatile
        // field without locks could ever be.
        return ref.get().get();
    }
}
