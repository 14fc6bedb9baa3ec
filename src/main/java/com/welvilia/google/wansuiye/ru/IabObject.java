/*
 * A lazily created singleton that holds one shared IabHelper, which other code sets and reads; the
 * helper is null until setIabHelper is called.
 */
package com.welvilia.google.wansuiye.ru;

import com.telrodex.google.util.IabHelper;

public class IabObject {
    private IabHelper iabHelper;

    public final static IabObject getInstance()
    {
        return IabHolder.INSTANCE;
    }

    private IabObject(){

    }
    /**
     * INSTANCE is created by class initialization of this holder, which happens on the first
     * getInstance call.
     */
    private static class IabHolder
    {
        private static final IabObject INSTANCE=new IabObject();
    }

    public IabHelper getIabHelper() {
        return iabHelper;
    }

    public void setIabHelper(IabHelper iabHelper) {
        this.iabHelper = iabHelper;
    }

}
