package com.dornemex.infrastructure.arguments;

/**
 * 调度器的参数管理器，由调用方通过 setArgumentManager 交给调度器
 *
 */
public interface ArgumentsManager {

}
