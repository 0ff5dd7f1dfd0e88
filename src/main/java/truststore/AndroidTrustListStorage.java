/*
 * Persists a trust list as its JSON text under one key. load parses that text again on every call,
 * so each stored list comes back as a new TrustList.
 */
package truststore;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.cert.CertificateException;

import trustlist.TrustList;

/**
 * Keeps the trust list's JSON in the app's private SharedPreferences, so it outlives the plugin.
 */
public final class AndroidTrustListStorage implements TrustListStorage {

    private static final String KEY = "trustList";
    private final SharedPreferences preferences;

    public AndroidTrustListStorage(Context context) {
        this.preferences = context.getSharedPreferences("zennovo_trust_list", Context.MODE_PRIVATE);
    }

    @Override
    public TrustList load() throws CertificateException {
        String json = this.preferences.getString(KEY, null);
        // Stored text that no longer parses surfaces as CertificateException from the TrustList
        // constructor.
        return json != null ? new TrustList(json) : null;
    }

    @Override
    public void save(TrustList trustList) {
        // apply() writes to disk in the background, but the new value is visible at once to later
        // reads of the same preferences.
        this.preferences.edit().putString(KEY, trustList.getJson()).apply();
    }

    @Override
    public void clear() {
        this.preferences.edit().remove(KEY).apply();
    }
}
