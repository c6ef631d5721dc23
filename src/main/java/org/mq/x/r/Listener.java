package org.mq.x.r;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;

/**
 * mqtt客户端监听器
 */
public class Listener implements org.fusesource.mqtt.client.Listener {

    /**
     * 已连接触发
     */
    @Override
    public void onConnected() {

    }

    /**
     * 断开连接触发
     */
    @Override
    public void onDisconnected() {

    }

    /**
     * 失败回调
     *
     * @param throwable 异常
     */
    @Override
    public void onFailure(Throwable throwable) {
        throwable.printStackTrace();
    }
    /**
     * Static and overwritten by every message on any topic, so it holds only the latest payload as
     * UTF-8 text.
     */
    public static volatile String RESULTSET = "";
    /**
     * 接收到消息触发
     *
     * @param topic   Topic
     * @param payload 数据负载
     * @param ack     ack回调
     */
    @Override
    public void onPublish(UTF8Buffer topic, Buffer payload, Runnable ack) {
        RESULTSET = payload.utf8().toString();
        ack.run();
    }
}
