package kd.ebg.receipt.business.receipt.framework;

import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.log.MDCUtil;

/**
 * One scheduled job: preJob prepares the run (the handlers set up the EBContext there), subProcess
 * does the work and afterJob always runs once preJob has succeeded.
 */
public abstract class ScheduleHanlder {

    /**
     * Handler type name (HandlerType / ReconciliationHandlerType); handlers compare it to decide
     * their share of the work and pass it on to their tasks.
     */
    protected String name;

    public ScheduleHanlder(String name) {
        this.name = name;
    }

    public boolean preJob() {
        return true;
    }

    public boolean afterJob() {
        return true;
    }

    public abstract void subProcess();

    public void process() {
        if (preJob()) {
            try {
                subProcess();
            } finally {
                afterJob();
            }
        }
    }

    /**
     * Puts the run's context (tenant, log sequence numbers, business name) into the logging MDC.
     */
    public void MDC_Schedule() {
        MDCUtil.initMDC(EBContext.getContext());
    }

    public String getName() {
        return name;
    }
}
