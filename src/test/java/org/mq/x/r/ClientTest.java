/*
 * Starts one in-memory Moquette broker on a free port for the whole class. Each test then calls
 * Init.init against it, drives the Client singleton, and checks delivery by polling the static
 * Listener.RESULTSET. A separate fusesource connection plays the other party. The class's main
 * method lets a child JVM act as a back end that is later killed.
 */
package org.mq.x.r;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mq.x.i.Init;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * 各项功能对进程内Moquette broker的测试
 */
public class ClientTest {

    private static final QoS[] QOSES = {QoS.AT_LEAST_ONCE, QoS.AT_MOST_ONCE};

    private static Server broker;

    private static int port;

    @BeforeClass
    public static void startBroker() throws Exception {
        // Binding port 0 lets the OS choose a free port. The socket is closed before the broker
        // binds it, so the port is only free at the moment it is read.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", String.valueOf(port));
        props.setProperty("allow_anonymous", "true");
        // With persistence off, no sessions survive between runs. The websocket listener is
        // disabled, so only the one port is opened.
        props.setProperty("persistence_enabled", "false");
        props.setProperty("websocket_port", "disabled");
        broker = new Server();
        broker.startServer(new MemoryConfig(props));
    }

    @AfterClass
    public static void stopBroker() {
        broker.stopServer();
    }

    @After
    public void disconnect() {
        // Client is a shared singleton, so each test disconnects it to leave the next Init.init a
        // fresh start.
        Client.getInstance().disconnect();
    }

    /**
     * 子进程入口：以args[0]为端口、args[1]为topic初始化，然后不断发布直到被杀死
     */
    public static void main(String[] args) throws InterruptedException {
        // Runs in the child process launched by brokerPublishesWillWhenBackEndDrops. It publishes
        // "alive" every 100 ms until the process is destroyed, which shows that it is connected.
        Init.init("u", "p", "127.0.0.1", Integer.valueOf(args[0]), new String[]{args[1]}, QOSES);
        while (true) {
            Client.getInstance().publish(args[1], QoS.AT_MOST_ONCE, false, "alive");
            Thread.sleep(100);
        }
    }

    @Test
    public void initSubscribesTopicsWithTheirQos() throws Exception {
        // A null port is expected to make init return null. The second call, with the real port,
        // is the one that connects.
        assertNull(Init.init("u", "p", "127.0.0.1", null, new String[]{"init/1"}, QOSES));
        Init.init("u", "p", "127.0.0.1", port, new String[]{"init/1", "init/2"}, QOSES);
        // Delivery on init/2 shows that both subscriptions are active before init/1 is flooded.
        awaitSubscribed("init/2");
        BlockingConnection other = connectOther();
        // more QoS 1 messages than the broker's in-flight window: each must be acknowledged
        for (int i = 0; i < 25; i++) {
            other.publish("init/1", ("m" + i).getBytes(StandardCharsets.UTF_8), QoS.AT_LEAST_ONCE, false);
        }
        other.disconnect();
        // await compares against RESULTSET, so seeing m24 shows that the last of the 25 messages
        // arrived. The 5 s limit lets all of them drain.
        assertTrue(await("m24", 5000));
    }

    @Test
    public void publishReachesSubscriberAndDropsEmptyInput() throws Exception {
        Init.init("u", "p", "127.0.0.1", port, new String[]{"pub/self"}, QOSES);
        // Confirms the singleton is connected before anything is published through it.
        awaitSubscribed("pub/self");
        BlockingConnection other = connectOther();
        other.subscribe(new Topic[]{new Topic("pub/1", QoS.AT_LEAST_ONCE)});
        Client.getInstance().publish("pub/1", QoS.AT_LEAST_ONCE, false, "");
        Client.getInstance().publish("", QoS.AT_LEAST_ONCE, false, "no topic");
        Client.getInstance().publish("pub/1", QoS.AT_LEAST_ONCE, false, "hello");
        // receive returns the first message on pub/1, so getting "hello" shows that the
        // empty-payload publish never arrived as a message.
        String payload = receive(other);
        other.disconnect();
        assertEquals("hello", payload);
    }

    @Test
    public void subscribeAddsTopicsToConnection() throws Exception {
        Init.init("u", "p", "127.0.0.1", port, new String[]{"sub/1"}, QOSES);
        awaitSubscribed("sub/1");
        Client.getInstance().subscribe(new String[]{"sub/2"}, QOSES);
        awaitSubscribed("sub/2");
    }

    @Test
    public void unsubscribeStopsTopic() throws Exception {
        Init.init("u", "p", "127.0.0.1", port, new String[]{"uns/1", "uns/2"}, QOSES);
        awaitSubscribed("uns/1");
        Client.getInstance().unsubscribe(new String[]{"uns/1"});
        // Delivery still working on uns/2 shows the connection is live, so a later silence on
        // uns/1 is due to the unsubscribe.
        awaitSubscribed("uns/2");
        assertFalse(publishAndAwait("uns/1", "gone", 500));
    }

    @Test
    public void disconnectStopsMessages() throws Exception {
        Init.init("u", "p", "127.0.0.1", port, new String[]{"dis/1"}, QOSES);
        awaitSubscribed("dis/1");
        Client.getInstance().disconnect();
        // Gives the disconnect time to take effect before probing.
        Thread.sleep(300);
        assertFalse(publishAndAwait("dis/1", "gone", 500));
    }

    @Test
    public void brokerPublishesWillWhenBackEndDrops() throws Exception {
        BlockingConnection other = connectOther();
        other.subscribe(new Topic[]{new Topic("will/1", QoS.AT_LEAST_ONCE)});
        // Uses this JVM's own java binary and classpath, so the child runs the same code.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                ClientTest.class.getName(), String.valueOf(port), "will/1").inheritIO().start();
        try {
            // The first "alive" shows that the child is connected before it is killed.
            assertEquals("alive", receive(other));
        } finally {
            // destroyForcibly ends the child without a clean MQTT disconnect, which makes the
            // broker send the will. waitFor ensures the process is gone.
            child.destroyForcibly().waitFor();
        }
        String payload = receive(other);
        // "alive" messages sent before the kill may still be queued, so they are skipped until the
        // will payload arrives.
        while ("alive".equals(payload)) {
            payload = receive(other);
        }
        other.disconnect();
        assertEquals("云端挂了！", payload);
    }

    private static BlockingConnection connectOther() throws Exception {
        MQTT mqtt = new MQTT();
        mqtt.setHost("127.0.0.1", port);
        BlockingConnection other = mqtt.blockingConnection();
        other.connect();
        return other;
    }

    private static String receive(BlockingConnection other) throws Exception {
        // Blocks for up to 10 seconds for the next message. The payload is decoded as UTF-8 to
        // match how the tests encode their messages.
        Message message = other.receive(10, TimeUnit.SECONDS);
        message.ack();
        return new String(message.getPayload(), StandardCharsets.UTF_8);
    }

    /**
     * 另一个客户端不断发布到topic，直到Listener收到为止
     */
    private static void awaitSubscribed(String topic) throws Exception {
        // Allows up to 50 probes of 100 ms each, about 5 seconds. Each probe carries its index, so
        // a late delivery of an earlier probe cannot satisfy a later check.
        for (int i = 0; i < 50; i++) {
            if (publishAndAwait(topic, "ready " + i, 100)) {
                return;
            }
        }
        throw new AssertionError("not subscribed to " + topic);
    }

    private static boolean publishAndAwait(String topic, String msg, long millis) throws Exception {
        // Each probe uses a fresh connection that disconnects right after publishing.
        BlockingConnection other = connectOther();
        other.publish(topic, msg.getBytes(StandardCharsets.UTF_8), QoS.AT_LEAST_ONCE, false);
        other.disconnect();
        return await(msg, millis);
    }

    private static boolean await(String expected, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms until RESULTSET equals expected or the deadline passes, so 500 ms
        // gives about 25 polls. The return re-reads RESULTSET, so a match that lands at the
        // deadline still counts.
        while (!expected.equals(Listener.RESULTSET) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return expected.equals(Listener.RESULTSET);
    }
}
