/*
 * Keeps one instance per task type and runs each task once on the platform pool named after that
 * type, carrying over the request context.
 */
package kd.bos.ext.scmc.threadpool;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.threads.ThreadPools;

/**
 * 供应链命名任务池：按任务类型取得，任务在平台线程池中以该类型命名执行
 */
public class SCMCThread {

    private static final Map<SCMCTaskType, SCMCThread> POOLS = new EnumMap<>(SCMCTaskType.class);

    private final SCMCTaskType taskType;

    private SCMCThread(SCMCTaskType taskType) {
        this.taskType = taskType;
    }

    /**
     * Synchronized because EnumMap is not thread-safe, so concurrent computeIfAbsent calls must
     * not race.
     */
    public static synchronized SCMCThread get(SCMCTaskType taskType) {
        return POOLS.computeIfAbsent(taskType, SCMCThread::new);
    }

    public void execute(Runnable task) {
        ThreadPools.executeOnceIncludeRequestContext(taskType.name(), task);
    }
}
