/*
 * Callback run after a successful connect, receiving the singleton Client.
 */
package org.mq.x.r;

/**
 * 连接成功后的操作接口
 */
public interface ConnectSuccess {
    void after(Client client);
}
