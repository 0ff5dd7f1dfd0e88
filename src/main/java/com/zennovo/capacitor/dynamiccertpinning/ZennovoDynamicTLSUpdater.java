/*
 * Lets JavaScript manage a stored, versioned list of certificates and hand it to
 * ZennovoTLSPinningCore for pinning. load creates the storage from the plugin's context, and
 * setDefinition parses and keeps a Definition. updateTrustList uses that Definition to verify an
 * incoming list before saving it, so setDefinition must succeed first.
 * pinCertificatesUsingTrustList installs a provider that reads the storage again on each request,
 * so later updates or clears change what it returns.
 */
package com.zennovo.capacitor.dynamiccertpinning;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import pinning.CertificateProvider;

import trustlist.Definition;
import trustlist.TrustList;
import trustlist.TrustListEnvelope;

import truststore.AndroidTrustListStorage;
import truststore.TrustListStorage;

import verification.TrustListVerifier;

/**
 * JavaScript registers this plugin under the name ZennovoDynamicConfig, not under the class name.
 */
@CapacitorPlugin(name = "ZennovoDynamicConfig")
public final class ZennovoDynamicTLSUpdater extends Plugin {

    /**
     * Assigned in load(). Every plugin method that uses it checks it first and returns early
     * while it is still null.
     */
    private TrustListStorage storage;
    /**
     * This stays null until setDefinition parses successfully, and a failed parse leaves any
     * earlier value in place.
     */
    private Definition definition;

    @PluginMethod
    public final void clearTrustList(final PluginCall call) {
        Intrinsics.checkNotNullParameter(call, "call");
        TrustListStorage storage = this.storage;
        if (storage == null) {
            call.reject("Storage is not initialized yet.");
            return;
        }
        // After clearing, getTrustListVersion resolves with null and the pinning provider returns
        // no certificates, as long as load then finds nothing stored.
        storage.clear();
        call.resolve(new JSObject().put("response", true));
    }

    @PluginMethod
    public final void getTrustListVersion(final PluginCall call) throws CertificateException {
        Intrinsics.checkNotNullParameter(call, "call");
        TrustListStorage storage = this.storage;
        if (storage == null) {
            call.reject("Storage is not initialized yet.");
            return;
        }
        TrustList trustList = storage.load();
        // When load returns null, the response value is null instead of a version number.
        call.resolve(new JSObject().put("response", trustList != null ? Integer.valueOf(trustList.getVersion()) : null));
    }

    @Override
    public void load() {
        super.load();
        Context context = this.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "context");
        // Until this runs, each plugin method that checks storage rejects with the not-initialized
        // message.
        this.storage = new AndroidTrustListStorage(context);
    }

    @PluginMethod
    public final void pinCertificatesUsingTrustList(final PluginCall call) {
        Intrinsics.checkNotNullParameter(call, "call");
        if (this.storage == null) {
            call.reject("Storage is not initialized yet.");
            return;
        }
        ZennovoTLSPinningCore.Companion.setDynamicUpdate(new CertificateProvider() {
            @Override
            public Certificate[] getCertificates() throws CertificateException {
                TrustListStorage storage = ZennovoDynamicTLSUpdater.this.storage;
                if (storage == null) {
                    // No code here resets storage to null after load, and this call throws, so the
                    // assignment below it is never reached.
                    Intrinsics.throwUninitializedPropertyAccessException("storage");
                    storage = null;
                }
                TrustList trustList = storage.load();
                Certificate[] certificates = trustList != null ? trustList.getCertificates() : null;
                // Returns an empty array, never null, when load or getCertificates yields null.
                return certificates == null ? new Certificate[0] : certificates;
            }
        });
        // Resolves true as soon as the provider is installed, whether or not any list has been
        // stored yet.
        call.resolve(new JSObject().put("response", true));
    }

    @PluginMethod
    public final void setDefinition(final PluginCall call) {
        Intrinsics.checkNotNullParameter(call, "call");
        final String definitionJson = call.getString("definition");
        if (definitionJson != null) {
            try {
                // Any exception from the Definition constructor is passed to reject as the cause,
                // and the method stops without resolving.
                this.definition = new Definition(definitionJson);
            } catch (Exception exception) {
                call.reject("Error during definition parsing.", exception);
                return;
            }
            call.resolve(new JSObject().put("response", true));
        } else {
            call.reject("Definition is missing.");
        }
    }

    @PluginMethod
    public final void updateTrustList(final PluginCall call) {
        Intrinsics.checkNotNullParameter(call, "call");
        TrustListStorage storage = this.storage;
        if (storage == null) {
            call.reject("Storage is not initialized yet.");
            return;
        }
        final String trustListJson = call.getString("trustList");
        if (trustListJson == null) {
            call.reject("Trust list is missing.");
            return;
        }
        Definition definition = this.definition;
        Object handled = null;
        if (definition != null) {
            try {
                // The envelope is parsed and then verified against the current Definition. An
                // exception from either step, or from the storage calls below, is caught at the
                // end and rejected with it as the cause.
                TrustList trustList = TrustListVerifier.INSTANCE.verify(definition, TrustListEnvelope.Companion.parse(trustListJson));
                // An empty list is rejected before storage is read, so it can never replace a
                // stored list.
                if (trustList.isEmpty()) {
                    call.reject("Trust list cannot be empty.");
                } else {
                    TrustListStorage readStorage = this.storage;
                    if (readStorage == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("storage");
                        readStorage = null;
                    }
                    TrustList storedTrustList = readStorage.load();
                    Integer storedVersion = storedTrustList != null ? storedTrustList.getVersion() : null;
                    // Only a strictly newer trust list replaces the stored one.
                    if (storedVersion == null || storedVersion.intValue() < trustList.getVersion()) {
                        TrustListStorage writeStorage = this.storage;
                        if (writeStorage == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("storage");
                            writeStorage = null;
                        }
                        // For example, with version 3 stored, an incoming version 4 is saved here,
                        // while 3 or 2 is rejected below; with nothing stored, any version is
                        // saved.
                        writeStorage.save(trustList);
                        call.resolve(new JSObject().put("response", true));
                    } else {
                        call.reject("Trust list with higher or equal version is already stored.");
                    }
                }
            } catch (Exception exception) {
                call.reject("Error during Trust list verification.", exception);
            }
            // handled stays null only when no definition was set, so the message below is sent in
            // that case alone.
            handled = Unit.INSTANCE;
        }
        if (handled == null) {
            // This is reached only when definition was null, since every other path sets handled.
            call.reject("Definition not set up yet. Call `setDefinition` method before calling this.");
        }
    }
}
