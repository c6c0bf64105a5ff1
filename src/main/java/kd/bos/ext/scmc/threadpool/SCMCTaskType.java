package kd.bos.ext.scmc.threadpool;

/**
 * 供应链后台任务类型，每种类型对应一个命名的任务池
 */
public enum SCMCTaskType {
    // 通用任务
    SCMC_COMMON
}
