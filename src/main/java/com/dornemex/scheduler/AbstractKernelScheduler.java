/*
 * Adds to the base scheduler a run chain in which each run's result goes to getRunParameters to
 * build the next run's inputs. A null result switches the scheduler to a longer idle interval
 * until a later run returns data, which restores the configured interval. Across calls the class
 * keeps the previous result, the invoke count, the captured original interval and the changed
 * flag. Subclasses supply getRunParameters and doRunOnce, and the base timer thread calls runTask.
 */
package com.dornemex.scheduler;

/**
 * 实现完成采集器的通用父类
 * <p>
 * 参考： {@linkplain AbstractScheduler}
 *
 */
public abstract class AbstractKernelScheduler extends AbstractScheduler{
	
	/**
	 * Read before each run to choose the interval and passed to getRunParameters; null means the
	 * last run returned nothing.
	 */
	private Object previousInvokeResult = ""; //默认为""字符串，代表程序首次调用。
	private int invokeCount = 0;
	
	/**
	 * 10 * 60 * 1000 = 600000 ms, used when waitSleepTime is 0.
	 */
	private final static long MORE_INTERVAL_TIME = 10*60*1000;
	
	private Long originalTimeInterval = null;
	private boolean timeIntervalChanged = false;
	
	private long waitSleepTime = 0;
	private boolean allowIdleSleep = true;
	
	public boolean isAllowIdleSleep() {
		return allowIdleSleep;
	}
	

	public void setAllowIdleSleep(boolean allowIdleSleep) {
		this.allowIdleSleep = allowIdleSleep;
	}
	

	public void setWaitSleepTime(long waitSleepTime) {
		this.waitSleepTime = waitSleepTime;
	}

	protected abstract Object[] getRunParameters(Object previousResult);
	protected abstract Object doRunOnce(Object[] inputParams) throws Exception;
	
	public AbstractKernelScheduler(int id, String name) {
		super(id, name);
	}

	/**
	 * 执行一次任务；上次调用无返回数据时进入睡眠调度，有数据后恢复原有间隔
	 */
	@Override
	protected Object runTask() throws Exception {
		

		
		// The configured interval is captured once, before any idle change, so doResetIntervalTime
		// can restore it. null means not captured yet; 0 is a valid interval.
		if (originalTimeInterval == null) {
			originalTimeInterval = getTimeInterval();
		}
		
		// Skipped on the first run (count 0), so the configured interval is always used once;
		// turning allowIdleSleep off skips the whole block, so an interval already changed stays
		// changed.
		if (allowIdleSleep && getInvokeCount() > 0) {

			// Changed with data restores the interval; changed without data applies the idle
			// interval again, picking up a new waitSleepTime; unchanged without data enters idle;
			// unchanged with data does nothing.
			if (isTimeIntervalChanged()) {
				
				if (previousInvokeResult != null) {
					
					doResetIntervalTime();
					
				}else {
					
					doChangeIntervalTime();
				}
				
			}else {
				
				if (previousInvokeResult == null) {
					logger.debug("后续任务调用中，上次调用没有返回数据，调度睡眠。currentGather = ");
					doChangeIntervalTime();

				}
			}

		}
		
		Object[] inputParams = getRunParameters(previousInvokeResult);
		
		// If this throws, previousInvokeResult and invokeCount keep their old values and the base
		// loop counts the failure.
		previousInvokeResult = doRunOnce(inputParams);
		
		
		// At Integer.MAX_VALUE the count resets to 0 and the increment makes it 1, so the count
		// stays above 0 and idle handling keeps working.
		if(invokeCount >= Integer.MAX_VALUE){
			invokeCount = 0;
		}
		
		invokeCount ++;
		
		// A one-shot period stops after a single run; stop sets the timer's stop flag, so the loop
		// ends without reporting done.
		if (getOption().getPeriodType() == Option.PeriodType.NONE) {
			stop();
			return null;
		}
		
		return previousInvokeResult;
	}

	/**
	 * 采集器调度线程忙碌时，改变工作频率（睡眠调度）
	 */
	protected void doChangeIntervalTime() {
		
		// With waitSleepTime 0 the interval becomes 600000 ms; with 30000 it becomes 30000 ms. The
		// timer reads the interval after runTask, so the new value applies to the sleep that
		// follows this run.
		if (waitSleepTime == 0) {
			
			setTimeInterval(MORE_INTERVAL_TIME);
			
		}else {
			
			setTimeInterval(waitSleepTime);
		}
		
		timeIntervalChanged = true;
	}
	
	/**
	 * 采集器调度线程忙碌后，恢复原有的工作频率
	 */
	protected void doResetIntervalTime(){
		
		// Unboxes the value runTask captures on its first call, so runTask must have run before
		// this.
		setTimeInterval(originalTimeInterval);
		timeIntervalChanged = false;
		logger.debug("...........采集调度时钟间隔被复位，reset interval time："+originalTimeInterval);
	}
	
	public String getStoreId() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * 获取累计调用的次数
	 */
	public int getInvokeCount() {
		return invokeCount;
	}

	public boolean isKernelScheduler() {
		return true;
	}
	
	public boolean isTimeIntervalChanged() {
		return timeIntervalChanged;
	}
	
}
