/*
 * Stand-in for the phone model check service (ServerConfig's model and model-test hosts), served
 * over the stand-in HTTPS front under /model/adapter. It reads the posted report
 * {"msgCode","osType","osVersion","company","model"} and answers {"result":0,"msg":..,"wrong":W}
 * with W 1 when the company and model are in its table of models that need adapting, else 0.
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class ModelAdapterService {
    /** company/model of the phones that need adapting, lower case */
    private static final Set<String> NEED_ADAPTING = new HashSet<>(Arrays.asList(
            "huawei/vog-al00", "xiaomi/mi 8", "oppo/pbem00", "vivo/v1813a"));

    private ModelAdapterService() {
    }

    public static void start() {
        StandInHttps.context("/model/adapter", ModelAdapterService::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(StandInHttps.body(exchange), StandardCharsets.UTF_8);
        JsonObject report = JsonParser.parseString(body).getAsJsonObject();
        String key = (report.get("company").getAsString() + "/" + report.get("model").getAsString())
                .toLowerCase(Locale.ROOT);
        int wrong = NEED_ADAPTING.contains(key) ? 1 : 0;
        StandInHttps.json(exchange, "{\"result\":0,\"msg\":\"ok\",\"wrong\":" + wrong + "}");
    }
}
