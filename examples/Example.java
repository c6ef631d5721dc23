/*
 * Connects through Init.init with two topics, each paired with the QoS at the same index,
 * publishes args[0] to crane/1, prints Listener.RESULTSET, then unsubscribes and disconnects.
 * Fixed sleeps give each step time, since no call here waits for readiness.
 */
import org.fusesource.mqtt.client.QoS;
import org.mq.x.i.Init;
import org.mq.x.r.Client;
import org.mq.x.r.Listener;

/**
 * 调用方示例：发布args[0]并打印收到的消息，host和port可由args[1]、args[2]给出
 */
public class Example {
    public static void main(String[] args) throws InterruptedException {
        String host = args.length > 1 ? args[1] : "localhost";
        Integer port = args.length > 2 ? Integer.valueOf(args[2]) : 1883;
        String[] topics = {"crane/1", "crane/2"};
        Init.init("user", "password", host, port, topics,
                new QoS[]{QoS.AT_LEAST_ONCE, QoS.AT_MOST_ONCE});
        // Pauses before publishing so the subscriptions can take effect.
        Thread.sleep(1000);
        Client.getInstance().publish("crane/1", QoS.AT_LEAST_ONCE, false, args[0]);
        Thread.sleep(1000);
        System.out.println(Listener.RESULTSET);
        Client.getInstance().unsubscribe(topics);
        Client.getInstance().disconnect();
        Thread.sleep(500);
        System.exit(0);
    }
}
