package com.dornemex.scheduler;

/**
 * 调度引擎，由调用方通过 setScheduleEngine 交给调度器；调度器按 id 报告每次状态变化
 *
 */
public interface ScheduleEngine {

	void setStatusStarted(int id);

	void setStatusRestarted(int id);

	void setStatusPaused(int id);

	/**
	 * This is also reported when a NONE plan stops by itself after its one pass.
	 */
	void setStatusStoped(int id);

	/**
	 * The runner left its loop by itself: too many failed calls, or no data with
	 * taskTerminateCondition set.
	 */
	void setStatusDone(int id);
}
