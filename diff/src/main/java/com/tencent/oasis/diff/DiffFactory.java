/*
 * Provides one lazily created DiffFactory through a holder class, and hands out a fresh
 * BsDiffJavaImp as the IBsDiff on every getImplement call.
 */
package com.tencent.oasis.diff;

import com.tencent.oasis.diff.bsdiff.BsDiffJavaImp;
import com.tencent.oasis.diff.bsdiff.IBsDiff;

public class DiffFactory {

    private DiffFactory() {

    }

    public static DiffFactory getInstance() {
        return Singleton.INSTANCE;
    }

    public IBsDiff getImplement() {
        return new BsDiffJavaImp();
    }


    /**
     * INSTANCE is built when getInstance first touches this holder, and the JVM's class
     * initialization makes that creation happen exactly once.
     */
    private static final class Singleton {
        private static final DiffFactory INSTANCE = new DiffFactory();
    }
}
