/*
 * Exposes the arguments manager a scheduler holds, through a getter and setter pair.
 */
package com.dornemex.scheduler;

import com.dornemex.infrastructure.arguments.ArgumentsManager;

/**
 * 调度器接口
 * <p>
 * 参考： {@linkplain AbstractScheduler}
 *
 */
public interface Scheduler {

	ArgumentsManager getArgumentManager();

	void setArgumentManager(ArgumentsManager argumentManager);
}
