/*
 * Builds the shared MQTT client with a last will made from the given topics and QoS levels, and
 * starts an asynchronous connect whose success callback subscribes to those same topics.
 */
package org.mq.x.i;

import org.fusesource.mqtt.client.QoS;
import org.mq.x.r.Client;
import org.mq.x.r.ConnectSuccess;
import org.mq.x.r.Listener;

public class Init {
    /**
     * 创建并连接客户端，连接成功后订阅craneNo中的topic
     *
     * @return 最近一次收到的消息内容，创建失败时为null
     */
    public static String init(String username, String password, String host,
                       Integer port, String[] craneNo, QoS[] qoses) {
        final Client client = Client.getInstance();
        final String[] willTopic = craneNo;// 遗嘱topic
        final String willMessage = "云端挂了！";// 遗嘱内容（即客户端掉线时候的消息）
        final QoS[] willQos = qoses;// 遗嘱qos策略（即客户端掉线时采用的qos策略）
        final Boolean willRetain = false;// 遗嘱的保留标志位
        Boolean isSuccess = client.create(host, port, username, password,
                willTopic, willMessage, willQos, willRetain);
        if (isSuccess) {
            client.connect(new ConnectSuccess() {
                @Override
                public void after(Client client) {
                    client.subscribe(craneNo, qoses);
                }
            });
            // The connect finishes later, so this is the text stored before this call, or the
            // empty string if no message has arrived yet.
            return Listener.RESULTSET;
        }
        return null;
    }
}
