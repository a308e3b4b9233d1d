// Stands in for me.jessyan.autosize's CustomAdapt (not served by any registry): the interface an
// Activity implements to choose its own screen-size base.
package me.jessyan.autosize.internal;

public interface CustomAdapt {
    boolean isBaseOnWidth();

    float getSizeInDp();
}
