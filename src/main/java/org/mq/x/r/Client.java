/*
 * Wraps one callback-style MQTT connection behind a lazily created singleton. create must run
 * first: it sets the host, credentials and last will, shuts down the old connection and installs a
 * Listener. Until create succeeds, connect, subscribe, unsubscribe and publish do nothing. Each
 * broker operation is queued on the connection's dispatch queue. Its outcome reaches the caller
 * only as a printed stack trace on failure, and the ConnectSuccess callback is the sole success
 * signal.
 */
package org.mq.x.r;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

/**
 * mqtt客户端
 */
public class Client {

    /**
     * Shared instance, created on the first getInstance call and handed to ConnectSuccess
     * callbacks.
     */
    private static Client client = null;

    private Client() {
    }

    /**
     * 单例模式获取Client客户端
     */
    public static Client getInstance() {
        if (client == null) {
            client = new Client();
        }
        return client;
    }

    /**
     * Null until create succeeds, then replaced by each later successful create; it is never set
     * back to null.
     */
    private CallbackConnection connection = null;

    /**
     * 创建客户端
     *
     * @param host        host地址
     * @param port        服务端口号
     * @param username    用户名
     * @param password    密码
     * @param willTopic   遗嘱异常断开Topic
     * @param willMessage 遗嘱消息内容
     * @param willQos     遗嘱QoS
     * @param willRetain  遗嘱保留标志
     * @return 创建客户端结果
     */
    public Boolean create(String host, Integer port, String username, String password,
                          String[] willTopic, String willMessage, QoS[] willQos, Boolean willRetain) {
        // Any exception, such as a null array or a null port, is caught and reported as false.
        // Each successful call disconnects and replaces the previous connection.
        Boolean isSuccess = false;
        try {
            MQTT mqtt = new MQTT();

            /** 连接服务端配置 */
            mqtt.setHost(host, port);
            mqtt.setUserName(username);
            mqtt.setPassword(password);

            /** 遗嘱配置 */
            for (int i = 0; i < willTopic.length; i++) {
                mqtt.setWillTopic(new UTF8Buffer(willTopic[i]));
            }
            mqtt.setWillMessage(new UTF8Buffer(willMessage));
            // Likewise, only the last entry of willQos takes effect.
            for (int i = 0; i < willQos.length; i++) {
                mqtt.setWillQos(willQos[i]);
            }
            mqtt.setWillRetain(willRetain);
            // The old connection is shut down only after the settings above are read, so a create
            // that throws on its arguments keeps the previous connection.
            disconnect();
            connection = mqtt.callbackConnection();

            /** 监听 */
            connection.listener(new Listener());
            isSuccess = true;
            return isSuccess;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * 连接
     *
     * @param cs 连接成功后的操作（设置回调函数）
     */
    public void connect(final ConnectSuccess cs) {
        // Without a prior successful create, cs never runs.
        if (connection != null) {
            connection.connect(new Callback<Void>() {
                @Override
                public void onSuccess(Void value) {
                    /** 连接逻辑（回调函数） */
                    cs.after(client);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
        }
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        if (connection != null) {
            // The local copy lets the queued task disconnect this connection even if create has
            // already put a new one in the field.
            final CallbackConnection current = connection;
            current.getDispatchQueue().execute(new Runnable() {
                @Override
                public void run() {
                    current.disconnect(new Callback<Void>() {
                        @Override
                        public void onSuccess(Void value) {
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    });
                }
            });
        }
    }

    /**
     * Topic订阅
     *
     * @param destinations Topic形参（可由多个topic构成的topic数组组成）
     * @param qoses        Qos形参（可由多个qos构成的qos数组组成）
     */
    public void subscribe(String[] destinations, QoS[] qoses) {
        if (connection != null) {
            System.out.println(destinations);
        } else{
            return;
        }
        // Nothing is subscribed when either array is null or empty; qoses[i] pairs with
        // destinations[i], so a qoses array shorter than destinations throws
        // ArrayIndexOutOfBoundsException to the caller.
        if (destinations != null && destinations.length > 0 && qoses != null && qoses.length > 0) {
            Topic[] topics = new Topic[destinations.length];
            for (int i = 0; i < destinations.length; i++) {
                topics[i] = new Topic(new UTF8Buffer(destinations[i]), qoses[i]);
            }
            // Captured so the queued subscribe targets the connection that existed when it was
            // requested.
            final CallbackConnection current = connection;
            current.getDispatchQueue().execute(new Runnable() {
                @Override
                public void run() {
                    current.subscribe(topics, new Callback<byte[]>() {
                        @Override
                        public void onSuccess(byte[] qoses) {
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    });
                }
            });
        }
    }

    /**
     * 取消订阅
     *
     * @param destinations Topic形参（可由多个topic构成的topic数组组成）
     */
    public void unsubscribe(String[] destinations) {
        // A null or empty topic list returns at once instead of sending an empty unsubscribe.
        if (connection == null || destinations == null || destinations.length <= 0) {
            return;
        }
        UTF8Buffer[] topics = new UTF8Buffer[destinations.length];
        for (int i = 0; i < destinations.length; i++) {
            topics[i] = new UTF8Buffer(destinations[i]);
        }
        // Captured for the same reason as in subscribe.
        final CallbackConnection current = connection;
        current.getDispatchQueue().execute(new Runnable() {
            @Override
            public void run() {
                current.unsubscribe(topics, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void value) {
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
            }
        });
    }

    /**
     * 发布消息
     *
     * @param destination Topic形参
     * @param qos         发布消息的QoS
     * @param retain      是否保留
     * @param msg         发布消息内容
     */
    public void publish(String destination, QoS qos, Boolean retain, String msg) {
        // A null or empty topic or message is dropped without error, and publish failures are
        // only printed.
        if (connection == null || destination == null || destination.equals("")
                || msg == null || msg.equals("")) {
            return;
        }
        // Topic and message are encoded as UTF-8 before the task is queued.
        UTF8Buffer topic = new UTF8Buffer(destination);
        Buffer payload = new UTF8Buffer(msg);
        final CallbackConnection current = connection;
        current.getDispatchQueue().execute(new Runnable() {
            @Override
            public void run() {
                // retain is unboxed inside the queued task, so a null retain throws there, not in
                // this call.
                current.publish(topic, payload, qos, retain, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void value) {
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
            }
        });
    }
}
