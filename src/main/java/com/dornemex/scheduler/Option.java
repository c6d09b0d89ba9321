/*
 * Holds a plan's period type and the start time of its next slot, the only state that changes.
 * isAvailableTime reports that slot and whether a given time has reached it, and scheduleToNext
 * moves the slot on by one calendar unit. A caller checks a slot first, then advances from that
 * slot's start. For NONE the slot never moves.
 */
package com.dornemex.scheduler;

import java.util.Calendar;

/**
 * 时间规划表：调度器只在规划的时间段到达后执行任务
 * <p>
 * NONE 只有一个从开始时间起的时间段；其它周期类型每个周期一个时间段。
 *
 */
public class Option {

	public enum PeriodType {
		NONE, SECOND, MINUTE, HOUR, DAY, WEEK, MONTH
	}

	private final PeriodType periodType;
	
	private long nextTime; //下一个时间段的开始时间，单位毫秒

	/**
	 * @param startTime 第一个时间段的开始时间，自 epoch 起的毫秒数
	 */
	public Option(PeriodType periodType, long startTime) {
		this.periodType = periodType;
		this.nextTime = startTime;
	}

	public PeriodType getPeriodType() {
		return periodType;
	}

	public boolean isCycleTask() {
		return periodType != PeriodType.NONE;
	}

	/**
	 * 当前的时间段，以及 time 是否已到达它的开始时间
	 */
	public TimeObject isAvailableTime(long time) {
		return new TimeObject(nextTime, time >= nextTime);
	}

	/**
	 * 下一个时间段从 to 起一个周期之后开始。NONE 没有下一个时间段。
	 */
	public void scheduleToNext(TimeObject to) {
		int field;
		switch (periodType) {
		case SECOND: field = Calendar.SECOND; break;
		case MINUTE: field = Calendar.MINUTE; break;
		case HOUR: field = Calendar.HOUR_OF_DAY; break;
		case DAY: field = Calendar.DAY_OF_MONTH; break;
		case WEEK: field = Calendar.WEEK_OF_YEAR; break;
		case MONTH: field = Calendar.MONTH; break;
		default: return;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(to.getTime());
		// The next slot counts from the given slot's start, not from now, so a plan begun in the
		// past yields each missed slot in turn. For MINUTE from 10:00:00 the next slot is
		// 10:01:00. WEEK adds seven days.
		calendar.add(field, 1);
		nextTime = calendar.getTimeInMillis();
	}

	/**
	 * 一个时间段：开始时间，以及查询时是否已到达
	 */
	public static class TimeObject {

		private final long time;
		private final boolean available;

		public TimeObject(long time, boolean available) {
			this.time = time;
			this.available = available;
		}

		public long getTime() {
			return time;
		}

		public boolean isAvailable() {
			return available;
		}
	}
}
