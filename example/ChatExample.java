/*
 * ChatExample: points a ChatClient at the chat-server stand-in (stubs/ChatServer.java) and prints
 * what send(), call() with a tool round, and flux() give.
 *
 *     java -cp "target/classes:$(cat target/classpath.txt)" example/ChatExample.java http://127.0.0.1:8089
 */

import com.brinelia.Ai.ChatClient;
import com.brinelia.Ai.FunctionCalling;
import com.brinelia.Ai.Requesting;
import com.brinelia.data.Receipt;

public class ChatExample {

    public static void main(String[] args) {
        ChatClient client = new ChatClient(args.length > 0 ? args[0] : "http://127.0.0.1:8089", "key", "demo-model");

        System.out.println("send: " + client.request().message("user", "hello").send().getData().getString("content"));

        FunctionCalling weather = new FunctionCalling("weather", "Tells the weather of a city");
        weather.param("city", "the city");
        weather.callback(a -> new Receipt<Object>().ok("sunny in " + a.getString("city")));
        Requesting call = client.request().message("user", "Paris").tool(weather);
        System.out.println("call: " + call.call().getContent());

        client.request().message("user", "stream me a reply").flux()
                .doOnNext(p -> System.out.println("flux " + p.getEvent() + ": " + p.getContent()))
                .blockLast();
        System.exit(0);
    }
}
