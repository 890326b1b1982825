/*
 * A task whose run may throw checked exceptions; GenericBackgroundThread logs them.
 */
package valmeMex.valmeMex.util;

public interface RunnableEx {
    void run() throws Exception;
}
