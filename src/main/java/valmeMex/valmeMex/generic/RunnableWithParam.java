/*
 * A Runnable whose run reads a value stored beforehand through setParam.
 */
package valmeMex.valmeMex.generic;

public abstract class RunnableWithParam<T> implements Runnable {
    protected T mParam;

    public void setParam(T param) {
        mParam = param;
    }
}
