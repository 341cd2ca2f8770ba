/** Stand-in for the host platform's scheduled-job base: the scheduler calls execute with the current context and the job's parameters. */
package kd.bos.schedule.executor;

import java.net.MalformedURLException;
import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws MalformedURLException;
}
