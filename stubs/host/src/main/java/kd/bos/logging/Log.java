/** Stand-in for the host platform's logger contract. */
package kd.bos.logging;

public interface Log {

    boolean isInfoEnabled();

    void info(String msg);

    boolean isWarnEnabled();

    void warn(String msg);

    boolean isErrorEnabled();

    void error(String msg);

    void error(String msg, Throwable t);
}
