/*
 * Realtime security policy in which all six overridden checks return without throwing. As a
 * result, physical memory access and ranges, daemon handler setting, filter changes, monitor
 * control and scheduler changes all pass.
 */
package com.ibm.realtime;

import javax.realtime.MonitorControl;
import javax.realtime.RealtimeSecurity;

/**
 * Security policy whose checks permit every operation.
 */
public class PermissiveSecurity extends RealtimeSecurity {

    public void checkAccessPhysical() {
    }

    public void checkAccessPhysicalRange(long base, long size) {
    }

    public void checkAEHSetDaemon() {
    }

    public void checkSetFilter() {
    }

    public void checkSetMonitorControl(MonitorControl policy) {
    }

    public void checkSetScheduler() throws SecurityException {
    }

}
