package com.caldanex.open.util;

import android.net.Uri;

/**
 * interface DBModel
 * 抽象保存的对象, 删除对象时就先得到这个对象而不是查询之
 * 规约这个处理模块的修改, 也相当于封装
 * @param <T> Download 对象
 */
public interface DBModel<T> {
	
	/**
     * 上保存对象插入到表中
     * @param t
     * @return
     */
    public Uri save(T t);
    /**
     * 更新对象
     * @param t
     * @return
     */
    public int update(T t);
    /**
     * 直接将这个对象删除
     * @param t
     * @return
     */
	public int delete(T t);
}
