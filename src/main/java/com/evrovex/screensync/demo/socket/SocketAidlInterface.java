package com.evrovex.screensync.demo.socket;

import com.xuhao.didi.core.iocore.interfaces.ISendable;

/* 描述：Socket操作接口
 */
public interface SocketAidlInterface {

    /**
     * 发送数据接口
     *
     * @param request 请求对象
     */
    void writeData(ISendable request);

    /**
     * 进行连接检查
     */
    void checkConnect();

    /**
     * 断开连接
     */
    void disconnecting();

}
