/*
 * Chooses the model provider for a chat request and adapts the request body to it. resolve returns
 * a fixed entry for the built-in id, taking the key from the body's apiKey. Any other id must
 * match an entry in body.providers that passes validate. body then removes fields that the chosen
 * non-built-in provider does not accept.
 */
package app.telvemex.mobile;

import java.io.IOException;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Providers {
    public static JSONObject resolve(JSONObject body, String id) throws Exception {
        // A null or empty id falls back to activeProviderId, and then to the built-in id.
        if (id == null || id.isEmpty()) id = body.optString("activeProviderId", "deepseek");
        if (id.equals("deepseek")) return new JSONObject().put("id", "deepseek").put("baseUrl", "https://api.deepseek.com").put("apiKey", body.optString("apiKey"));
        JSONArray providers = body.optJSONArray("providers");
        if (providers != null) for (int i = 0; i < providers.length(); i += 1) {
            if (providers.getJSONObject(i).optString("id").equals(id)) {
                JSONObject provider = providers.getJSONObject(i);
                validate(provider);
                return provider;
            }
        }
        throw new IOException("请先在本机配置此模型提供方");
    }

    public static void validate(JSONObject provider) throws Exception {
        URI uri = new URI(provider.getString("baseUrl"));
        String host = uri.getHost();
        // URI.getHost returns IPv6 literals with their brackets, hence "[::1]".
        boolean local = "localhost".equals(host) || "127.0.0.1".equals(host) || "[::1]".equals(host);
        // && binds tighter than ||, so only https passes, or http on a loopback host; http on any
        // other host throws.
        if (host == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
                || !"https".equals(uri.getScheme()) && !(local && "http".equals(uri.getScheme())))
            throw new IOException("提供方地址须为 HTTPS（本机接口可使用 HTTP）");
        JSONArray models = provider.getJSONArray("models");
        // A custom entry may not reuse the built-in id, and it must list between 1 and 100 models.
        if (provider.optString("id").isEmpty() || provider.optString("id").equals("deepseek") || models.length() == 0 || models.length() > 100)
            throw new IOException("提供方配置无效");
        for (int i = 0; i < models.length(); i += 1) if (models.getString(i).isEmpty() || models.getString(i).length() > 160) throw new IOException("模型名称无效");
    }

    /**
     * Mutates and returns the same body object; the built-in provider's body is left unchanged.
     */
    public static JSONObject body(JSONObject body, JSONObject provider) throws Exception {
        if (!provider.optString("id").equals("deepseek")) {
            body.remove("stream_options");
            String thinking = provider.optString("thinking", "none");
            // In "effort" mode, a thinking object of type "enabled" becomes reasoning_effort
            // "high"; anything else becomes "none".
            if (thinking.equals("effort")) body.put("reasoning_effort", body.optJSONObject("thinking") != null && body.getJSONObject("thinking").optString("type").equals("enabled") ? "high" : "none");
            if (!thinking.equals("deepseek")) body.remove("thinking");
            if (!provider.optBoolean("search")) {
                body.remove("tools");
                body.remove("web_search_options");
            }
        }
        return body;
    }
}
