/** Stand-in for the host platform's application-start hook: the host calls start() at boot. */
package kd.bos.framework.lifecycle.appstart;

public interface AppStarter {

    void start();
}
