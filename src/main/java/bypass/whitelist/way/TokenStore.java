package bypass.whitelist.way;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.UUID;

/**
 * Токен активации и адрес сервера активации. Класс на Java: вызывающие пишут и
 * {@code store.baseUrl}, и {@code store.getBaseUrl()}.
 */
public final class TokenStore {
    private final SharedPreferences sp;

    private TokenStore(SharedPreferences sp) {
        this.sp = sp;
    }

    public static TokenStore get(Context context) {
        return new TokenStore(context.getApplicationContext()
                .getSharedPreferences("way_token", Context.MODE_PRIVATE));
    }

    public String getBaseUrl() {
        return sp.getString("base_url", "");
    }

    public String getToken() {
        return sp.getString("token", "");
    }

    public boolean isActivated() {
        return !getToken().isEmpty() && !getBaseUrl().isEmpty();
    }

    public void save(String token, String baseUrl) {
        sp.edit().putString("token", token).putString("base_url", baseUrl).apply();
    }

    /** Сброс активации; идентификатор устройства остаётся прежним. */
    public void clear() {
        sp.edit().remove("token").remove("base_url").apply();
    }

    /** Постоянный идентификатор этого устройства, создаётся при первом обращении. */
    public String deviceUid(Context context) {
        // Each get() makes a new instance, so the lock is the class's.
        synchronized (TokenStore.class) {
            String uid = sp.getString("device_uid", "");
            if (uid.isEmpty()) {
                uid = UUID.randomUUID().toString();
                sp.edit().putString("device_uid", uid).apply();
            }
            return uid;
        }
    }
}
