/*
 * Calls each job of the library once against the GeTui stand-in in stubs/ (see README).
 *
 * Run: java -cp "target/classes:target/dependency/*" example/PushExample.java URL APP_ID APP_KEY MASTER_SECRET
 */

import com.garralin.push.manager.GeTuiPushServerManager;

import java.util.Arrays;
import java.util.Collections;

public class PushExample {
    public static void main(String[] args) throws Exception {
        GeTuiPushServerManager push = new GeTuiPushServerManager(args[1], args[2], args[3], args[0]);
        System.out.println("token: " + push.getAuthToken());
        push.bindAlias("user-1", "cid-1");
        push.bindAlias("user-2", "cid-2");
        push.pushNotifyToAlias(Arrays.asList("user-1", "user-2"), "Hello", "A payload notification", "{\"page\":\"inbox\"}");
        push.pushUrlNotifyToAlias(Collections.singletonList("user-1"), "Hello", "A URL notification", "https://example.org/news");
        push.pushMessageToAlias(Collections.singletonList("user-2"), "{\"sync\":true}");
        push.pushNotifyByCid("Hello", "A URL notification to one cid", "https://example.org/one", "cid-1");
        push.pushNotifyToAll("Hello all", "A payload notification to all", "{\"page\":\"home\"}");
        push.pushUrlNotifyToAll("Hello all", "A URL notification to all", "https://example.org/all");
    }
}
