/*
 * Exercises YConfigInstantiator end to end: each test parses a HOCON string, builds an App and
 * checks the fields that were filled. The nested classes form a small config model. It covers
 * scalars, enums, nested objects, lists, maps, durations, JSON fields, a YCMap, a oneOf type and
 * supplier values. App and Server supply the null instances that the null-config and YCMap tests
 * compare by identity.
 */
package com.zoho.yali.config.gen.instantiator;

import com.typesafe.config.ConfigFactory;
import com.zoho.yali.config.base.YCJSONArray;
import com.zoho.yali.config.base.YCJSONObject;
import com.zoho.yali.config.base.YCMap;
import com.zoho.yali.config.base.YaliConfig;
import com.zoho.yali.config.internal.OneOfDataType;
import com.zoho.yali.config.internal.OneOfMeta;
import com.zoho.yali.config.internal.SupplierDataType;
import lombok.Builder;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class YConfigInstantiatorTest {

    enum Mode { FAST, SLOW }

    /**
     * NULL comes from the all-args constructor that Lombok generates. getNullInstance returns that
     * same object, which the pool test expects as the default for absent keys.
     */
    @Builder
    static class Server {
        static final Server NULL = new Server("none", 0);
        String host;
        Integer port;

        static Server getNullInstance() {
            return NULL;
        }
    }

    /**
     * Has one more key than Server, so a block with host, port and user matches Mail on three keys
     * and Server on two.
     */
    @Builder
    static class Mail {
        String host;
        Integer port;
        String user;
    }

    /**
     * Lists Server before Mail. Their key sets overlap on host and port, so only the count of
     * matching keys tells them apart.
     */
    static class Transport extends OneOfDataType {
        public static final List<OneOfMeta> ONE_OF_METADATA = List.of(
                new OneOfMeta(Server.class.getName(), Set.of("host", "port")),
                new OneOfMeta(Mail.class.getName(), Set.of("host", "port", "user")));

        public Transport(Object value) {
            super(value);
        }
    }

    /**
     * Root config under test. Each field takes a kebab-case key, for example json-array for
     * jsonArray, and NULL is expected when the config is null.
     */
    @Builder
    static class App implements YaliConfig {
        static final App NULL = App.builder().appName("null").build();
        String appName;
        Boolean enabled;
        Mode mode;
        Double ratio;
        Object extra;
        Server server;
        List<String> tags;
        List<Server> servers;
        List<List<Integer>> matrix;
        Map<String, Server> serversByName;
        Map<String, List<Integer>> portsByName;
        Map<String, Object> meta;
        Duration timeout;
        Map<String, Duration> timeouts;
        YCJSONArray jsonArray;
        YCJSONObject jsonObject;
        YCMap<String, Server> pool;
        Transport transport;
        SupplierDataType<String> token;
        List<SupplierDataType<String>> tokens;

        static App getNullInstance() {
            return NULL;
        }

        /**
         * Adds two converter hooks and token overloads to the Lombok builder. The overloads wrap
         * plain values in SupplierDataType.
         */
        static class AppBuilder {
            /**
             * Prefixes "PT" so that an ISO-8601 parse can read the HOCON value. "5s" becomes
             * "PT5s", which Duration.parse accepts in lower case as five seconds.
             */
            static Object customizedTimeout(Object value) {
                return Duration.parse("PT" + value);
            }

            /**
             * The timeouts test expects this on each map entry: "2m" gives "PT2m", two minutes.
             */
            static Object customizedTimeouts(Object value) {
                return Duration.parse("PT" + value);
            }

            AppBuilder token(SupplierDataType<String> token) {
                this.token = token;
                return this;
            }

            /**
             * Both convenience overloads leave handler null, so a value built through them carries
             * only originalValue and params.
             */
            AppBuilder token(String value) {
                return token(new SupplierDataType<>(value, null, null));
            }

            AppBuilder token(String value, Map<String, Object> params) {
                return token(new SupplierDataType<>(value, null, params));
            }
        }
    }

    static App load(String hocon) {
        return (App) new YConfigInstantiator(ConfigFactory.parseString(hocon), App.class).getInstance();
    }

    @Test
    void buildsObjectFromKeysInAnyCase() {
        App app = load("app-name = demo, enabled = true, mode = SLOW, ratio = 3, extra = {a = 1},"
                + " server { host = h, port = 8080 }");
        assertEquals("demo", app.appName);
        assertTrue(app.enabled);
        assertEquals(Mode.SLOW, app.mode);
        // ratio = 3 is an integer in HOCON, yet the Double field must receive 3.0.
        assertEquals(3.0, app.ratio);
        // An Object field receives the plain map, not a built object.
        assertEquals(Map.of("a", 1), app.extra);
        assertEquals("h", app.server.host);
        assertEquals(8080, app.server.port);
        assertEquals("snake", load("app_name = snake").appName);
    }

    @Test
    void nullConfigGivesNullInstance() {
        // Expects App.NULL itself, compared by identity rather than equality.
        assertSame(App.NULL, new YConfigInstantiator(null, App.class).getInstance());
    }

    @Test
    void buildsLists() {
        App app = load("tags = [a, b], servers = [{ host = x }, { host = y }], matrix = [[1, 2], [3]]");
        assertEquals(List.of("a", "b"), app.tags);
        assertEquals("y", app.servers.get(1).host);
        assertEquals(List.of(List.of(1, 2), List.of(3)), app.matrix);
        // Built lists must be unmodifiable, so adding to tags throws.
        assertThrows(UnsupportedOperationException.class, () -> app.tags.add("c"));
    }

    @Test
    void buildsMaps() {
        App app = load("servers-by-name { main { port = 1 } }, ports-by-name { main = [1, 2] }, meta { a { b = 1 } }");
        assertEquals(1, app.serversByName.get("main").port);
        assertEquals(List.of(1, 2), app.portsByName.get("main"));
        // A Map<String, Object> keeps nested objects as plain maps.
        assertEquals(Map.of("a", Map.of("b", 1)), app.meta);
    }

    @Test
    void convertsValueAndEachMapEntry() {
        App app = load("timeout = 5s, timeouts { read = 2m, write = 3s }");
        assertEquals(Duration.ofSeconds(5), app.timeout);
        assertEquals(Map.of("read", Duration.ofMinutes(2), "write", Duration.ofSeconds(3)), app.timeouts);
    }

    @Test
    void unknownKeyThrows() {
        // A key with no matching App field must fail rather than be ignored.
        assertThrows(RuntimeException.class, () -> load("no-such-field = 1"));
    }

    @Test
    void buildsJsonFields() {
        App app = load("json-array = [1, { b = 2 }], json-object { a { b = [true] } }");
        assertEquals(1, app.jsonArray.getInt(0));
        assertEquals(2, app.jsonArray.getJSONObject(1).getInt("b"));
        assertTrue(app.jsonObject.getJSONObject("a").getJSONArray("b").getBoolean(0));
    }

    @Test
    void buildsYCMapWithNullInstanceDefault() {
        App app = load("pool { a { host = x }, b { port = 2 } }");
        assertEquals("x", app.pool.get("a").host);
        assertEquals(2, app.pool.get("b").port);
        // Expects a missing key to return Server's null instance as the YCMap default.
        assertSame(Server.NULL, app.pool.get("absent"));
    }

    @Test
    void buildsOneOfByMostMatchingKeysOrWrapsPlainValue() {
        // host, port and user match Mail on three keys and Server on two, so a Mail is built.
        Mail mail = (Mail) load("transport { host = h, port = 25, user = u }").transport.getValue();
        assertEquals("u", mail.user);
        // A string fits no candidate, so it is wrapped as the raw value.
        assertEquals("smtp://h", load("transport = \"smtp://h\"").transport.getValue());
    }

    @Test
    void suppliesValuesThroughBuilderOverloadsOrAsListElements() {
        // A plain string must come back as the originalValue of a supplier.
        assertEquals("plain", load("token = plain").token.originalValue());

        SupplierDataType<String> token = load("token { _supplier = true, originalvalue = secret, handler = vault,"
                + " params { path = p } }").token;
        assertEquals("secret", token.originalValue());
        // Only originalValue and params are checked, since the token(String, Map) overload above
        // sets handler to null.
        assertEquals(Map.of("path", "p"), token.params());

        SupplierDataType<?> element = load("tokens = [{ _supplier = true, originalvalue = v, handler = env,"
                + " params { name = n } }]").tokens.get(0);
        // Inside a list the whole record is compared, so handler must match as well.
        assertEquals(new SupplierDataType<>("v", "env", Map.of("name", "n")), element);
    }

    @Test
    void oneOfAndSupplierRules() {
        List<OneOfMeta> metas = List.of(new OneOfMeta("First", Set.of("a")), new OneOfMeta("Second", Set.of("b")));
        // Each candidate matches one key, and the tie goes to First, the earlier entry in the
        // list.
        assertEquals("First", YConfigInstantiator.findMaxMatchingClass(Set.of("a", "b"), metas));
        // When no key is shared the result is null, with no fallback class.
        assertNull(YConfigInstantiator.findMaxMatchingClass(Set.of("c"), metas));
        // A plain string where a list of suppliers is expected must fail.
        assertThrows(RuntimeException.class, () -> load("tokens = [plain]"));
    }
}
