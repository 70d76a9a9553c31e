package com.tortatix.arc.securitytoken.update;

/**
 * <br>类描述:过滤接口
 *
 * @param <T> 过滤类型
 */
public interface Filter<T> {

    /**
     * 是否接受此数据对象
     *
     * @param datum 数据对象
     * @return true为接受，false为不接受
     */
    boolean accept(T datum);
}
