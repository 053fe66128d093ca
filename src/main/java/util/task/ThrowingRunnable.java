package util.task;

/**
 * 发出异常的<code>Runnable</code>。
 */
public interface ThrowingRunnable {
    /**
     * 运行给出异常。
     *
     * @throws Throwable 如果有任何异常抛出
     */
    void run() throws Throwable;
}
