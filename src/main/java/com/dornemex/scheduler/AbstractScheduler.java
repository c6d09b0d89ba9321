/*
 * Runs runTask repeatedly on a daemon thread from its own one-thread pool, gated by Option time
 * windows and sleeping timeInterval ms after each attempt. start and restart submit the inner
 * InternalTimerRunner, pause makes its loop exit on the next check, and stop sets a stop flag and
 * shuts the pool down; each change is reported to the ScheduleEngine when one is set. The loop
 * also ends once maxFailedTimes failures are reached, or on a null result when
 * taskTerminateCondition is set. Ending without pause or stop reports done and clears started.
 */
package com.dornemex.scheduler;

import com.dornemex.infrastructure.arguments.ArgumentsManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 调度器抽象类
 * 
 *
 */
public abstract class AbstractScheduler implements Scheduler {

	/**
	 * Uses the runtime class, so subclasses log under their own name.
	 */
	protected final transient Logger logger = LoggerFactory.getLogger(this
			.getClass());

	private int id; //调度器唯一识别号
	
	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}


	private String name;
	private Option option = null; //时间规划表设置
	/**
	 * Values of 0 or below skip the sleep, so the runner loops without delay.
	 */
	private long timeInterval = 5000;  //时间间隔时长，单位毫秒
	
	protected long startTime = 0;
	private long restartTime = 0;
	
	/**
	 * Set by the runner each time it starts; interruptKernelThread interrupts it to cut the
	 * current sleep short.
	 */
	private Thread kernelThread = null;
	
	/**
	 * nThreads and nThreadQueue are read once when the two-argument constructor builds the pool;
	 * changing them later does not resize it.
	 */
	public int nThreads = 1;
	
	public int nThreadQueue = 16;
	private ExecutorService executorService = null;
	
	private InternalTimerRunner timerRunner = new InternalTimerRunner();
	
	protected boolean started = false;
	
	/**
	 * When true, a null runTask result ends the runner loop.
	 */
	private boolean taskTerminateCondition = false; //如果采集回来的数据为空，则认为任务不需要再运行——规则来自于调用结果
	
	/**
	 * Values below 1 disable the failure limit.
	 */
	private int maxFailedTimes = 0; //最大失败的次数
	
	private int currentFailedTime = 0; //当前已经失败的次数
	
	protected ScheduleEngine scheduleEngine = null;
	
	public ScheduleEngine getScheduleEngine() {
		return scheduleEngine;
	}

	private boolean kernelScheduler = false;
	
	private ArgumentsManager argumentManager;
	
	public AbstractScheduler() {
		
	}
	
	public AbstractScheduler(int id, String name) {
		this.id = id;
		this.name = name;
		
		//initialize executorService
		if (executorService == null) {
			
			// Fixed pool of nThreads threads with a queue of nThreadQueue tasks; with the
			// defaults, one runner thread and up to 16 waiting submissions, and further ones are
			// rejected by the default abort policy. Daemon threads do not keep the JVM alive.
			executorService = new ThreadPoolExecutor(nThreads, nThreads, 0L, TimeUnit.MILLISECONDS,
		            new LinkedBlockingQueue<Runnable>(nThreadQueue),new ThreadFactory() {
						@Override
						public Thread newThread(Runnable r) {
							Thread t = new Thread(r);
							t.setDaemon(true);
							return t;
						}
					}); 
			
			logger.info("初始化了线程池对象'executorService', nThreads=" + nThreads + ", nThreadQueue="
					+ nThreadQueue);
		}
		
	}
	
	public String getStoreId() {
		throw new UnsupportedOperationException("该属性废弃");
	}
	
	protected abstract Object runTask() throws Exception;

	public int getCurrentFailedTime() {
		return currentFailedTime;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Option getOption() {
		return option;
	}

	public long getTimeInterval() {
		return timeInterval;
	}

	public long getStartTime() {
		return startTime;
	}
	
	public long getRestartTime() {
		return restartTime;
	}

	public boolean isStarted() {
		return started;
	}
	
	public boolean isPause() {
		if (timerRunner != null) {
			return timerRunner.isPause();
		}
		return false;
	}

	public boolean isTaskTerminateCondition() {
		return taskTerminateCondition;
	}

	public boolean isKernelScheduler() {
		return kernelScheduler;
	}

	/**
	 * The runner swallows the InterruptedException from its sleep, so an interrupt starts the next
	 * iteration at once.
	 */
	public void interruptKernelThread(){
		logger.debug("线程被唤醒一次：" + this.getName());
		if (kernelThread != null) {
			kernelThread.interrupt();
		}
		
	}
	
	public boolean getStart() {
		return started;
	}
	
	public boolean getPause() {
		return isPause();
	}
	
	/**
	 * Throws if already started; checkData requires an option.
	 */
	public void start() {
		
		if (!started) {
			
			//前置条件检查
			checkData();
			
			logger.info("调度器'" + name + "'启动......");
			
			started = true; //流转性1
			
			
			if (scheduleEngine != null) {
				scheduleEngine.setStatusStarted(this.id);
			}
			
			startTime = System.currentTimeMillis();
			
			// 启动定时器线程；最后提交，否则首次调用中的 stop 或完成状态会被上面的 started 覆盖
			executorService.execute(timerRunner);
			
		} else
			throw new IllegalStateException("调度器已启动，调用状态错误。id = " + this.id);
	}
	
	/**
	 * 重新执行调动，前提是调度器未运行; 如果正在运行，则抛出异常
	 */
	public void restart() {

		// Allowed only when not started or paused; pause is cleared before the runner is
		// resubmitted, because the runner exits its loop while pause is set.
		if (!started || timerRunner.isPause()) {

			logger.info("调度器'" + name + "'暂停后，被重新运行......");

			timerRunner.setPause(false);

		} else {

			logger.warn("调度器正在执行，不能重复执行启动操作。id = " + this.id);

			throw new IllegalStateException("调度器正在执行，不能重复执行启动操作。id = " + this.id);
		}

		this.checkData();

		// 启动定时器线程
		executorService.execute(timerRunner);

		if (scheduleEngine != null) {
			scheduleEngine.setStatusRestarted(this.id);
		}

		restartTime = System.currentTimeMillis();
	}

	private void checkData() {
		
		if (option == null) {
			
			throw new IllegalStateException("调度器'" + name + "'无法启动: option未设置");
		}
	}
	
	/**
	 * The runner sees the flag only at its next loop check, so a running task and its sleep finish
	 * first unless interrupted. After shutdown the pool refuses new submissions.
	 */
	public void stop() {
		// 终止定时器线程
		timerRunner.setStop();
		// 释放线程对象；    如果还有任务在执行，交给线程自生自灭。 
		executorService.shutdown();
		
		started = false;  //流转性2
		
		
		if (scheduleEngine != null) {
			scheduleEngine.setStatusStoped(this.id);
		}
		
		logger.info("调度器'" + name+"'被终止运行......");
	}
	
	/**
	 * The runner breaks at the top of its next iteration, after the current sleep; because pause
	 * is set, done is not reported.
	 */
	public void pause() {
		timerRunner.setPause(true);
		if (scheduleEngine != null) {
			scheduleEngine.setStatusPaused(this.id);
		}
		logger.info("调度器'" + name + "'暂停......");
	}

	protected void setCurrentFailedTime(int currentFailedTime) {
		this.currentFailedTime = currentFailedTime;
		
	}
	
	public void setTimeInterval(long timeInterval) {
		this.timeInterval = timeInterval;
	}

	public void setTaskTerminateCondition(boolean taskTerminateCondition) {
		this.taskTerminateCondition = taskTerminateCondition;
		
	}
	
	public void setMaxFailedTimes(int maxFailedTimes){
		this.maxFailedTimes = maxFailedTimes;
	}

	public void setOption(Option option) {
		if (option == null) {
			throw new IllegalArgumentException("创建调度器失败：设置的option并不存在");
		}
		
		this.option = option;
		
	}

	public void setScheduleEngine(ScheduleEngine scheduleEngine) {
		
		this.scheduleEngine = scheduleEngine;
		
	}
	
	private class InternalTimerRunner implements Runnable {
		
		/**
		 * Volatile, so flags set from caller threads are seen by the runner thread.
		 */
		private volatile boolean pause = false;
		private volatile boolean stop = false;

		public void setStop() {
			this.stop = true;
		}

		public void setPause(boolean pause) {
			this.pause = pause;
		}
		public boolean isPause() {
			return pause;
		}

		@Override
		public void run() {
			
			kernelThread = Thread.currentThread(); //interruptKernelThread 唤醒的线程
			
			while (!stop) {

				//如果最大失败次数被设置，且达到最大失败次数，终止后续调用
				if(maxFailedTimes>=1 && currentFailedTime>=maxFailedTimes){
					logger.info("调度被迫终止'"+name+"': 因为调用失败超过最大值("+maxFailedTimes+")");
					break;
				}
				
				if (!pause) {
					
					try {

						//满足时间要求才运行任务
						Option.TimeObject to = option.isAvailableTime(System.currentTimeMillis());
						if (to.isAvailable()) {
							logger.debug("======== 满足时间要求，执行任务调用一次");
							
							onBeforeSchedule(to);
							
							Object result = runTask();
					
                            // For cyclic options, the option advances from this time object after
                            // each run.
                            if (option.isCycleTask()) {
                            	option.scheduleToNext(to);
                            }
							
                            //当任务执行后，返回结果为空，且设置了终止条件，则自动中止任务
							if (result == null && taskTerminateCondition) {
								
								logger.info("调度被迫终止'"+name+"': 因为调用未返回任何数据");
								
								break;
							}
	
						}
					} catch (Exception e) {
						//没有可采集的数据不作为业务请求失败处理
						if (e instanceof NotFoundGatherDataException) {
							logger.debug("数据源没有可采集数据，不属于业务错误。");
						} else {
							
							// Resets before incrementing, so the counter cannot overflow into
							// negatives.
							if (currentFailedTime >= Integer.MAX_VALUE) {
								currentFailedTime = 0;
							}
							currentFailedTime++;
							logger.error("任务调用失败一次，scheduler = " + id, e);
						}
					}finally{
						//调用频率控制，根据时间间隔
						try {
							// The finally block also runs when the loop breaks on a null result,
							// so that exit still waits one interval; the failure-limit break lies
							// outside the try and does not wait.
							if (timeInterval > 0) {
								TimeUnit.MILLISECONDS.sleep(timeInterval);
							}
						} catch (InterruptedException e) {
						}
					}
				} else {
					// 暂停时退出当前线程，由restart重新提交
					break;
				}
				
			}
			
			// 当检测到无任何可运行调度，且也未被挂起时，标识当前对象为完成状态
			if (!pause && !stop) {

				if (scheduleEngine != null) {
					scheduleEngine.setStatusDone(id);
				}
				started = false;  //流转性3
			}
			
		}
	}
	
	/**
	 * Hook called with the matched time object just before runTask; the default does nothing.
	 */
	protected void onBeforeSchedule(Option.TimeObject to) {
		
	}

	@Override
	public ArgumentsManager getArgumentManager() {	
		return argumentManager;
	}

	@Override
	public void setArgumentManager(ArgumentsManager argumentManager) {
		this.argumentManager = argumentManager;
	}
	
	
}
