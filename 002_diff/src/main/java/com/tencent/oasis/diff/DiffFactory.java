package com.tencent.oasis.diff;

import com.tencent.oasis.diff.bsdiff.BsDiffJavaImp;
import com.tencent.oasis.diff.bsdiff.IBsDiff;

public class DiffFactory {

    private DiffFactory() {

    }

    /**
     * Instance method, so an instance is needed before it can return the singleton.
     */
    public DiffFactory getInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * Returns a new implementation on each call; nothing is shared between callers.
     */
    public IBsDiff getImplement() {
        return new BsDiffJavaImp();
    }


    private static final class Singleton {
        private static final DiffFactory INSTANCE = new DiffFactory();
    }
}
