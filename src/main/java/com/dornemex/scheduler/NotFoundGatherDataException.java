/*
 * Unchecked exception that the scheduler's runner treats as having nothing to gather: it is logged
 * and not counted as a failure.
 */
package com.dornemex.scheduler;

/**
 * 无可执行采集数据时的异常，调度器不将其计为调用失败
 * 
 *
 */

public class NotFoundGatherDataException extends RuntimeException{

	private static final long serialVersionUID = -4623087345210609567L;

	public NotFoundGatherDataException(String db) {
		super("未找到要采集的定义数据：无法找到采集源");
    }
    
    public NotFoundGatherDataException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
