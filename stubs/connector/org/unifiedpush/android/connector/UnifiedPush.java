/*
 * Stand-in for the UnifiedPush connector library: the members this app calls, over the
 * distributor's broadcasts. Tokens and keys are kept in its own SharedPreferences file.
 */
package org.unifiedpush.android.connector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.crypto.tink.subtle.EllipticCurves;
import com.google.crypto.tink.subtle.EllipticCurves.CurveType;
import com.google.crypto.tink.subtle.EllipticCurves.PointFormatType;
import com.google.crypto.tink.subtle.Random;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class UnifiedPush {

    private static final String REGISTER = "org.unifiedpush.android.distributor.REGISTER";
    private static final String UNREGISTER = "org.unifiedpush.android.distributor.UNREGISTER";
    private static final String DISTRIBUTOR = "distributor";
    // The store holds each instance's token under "instance/<instance>", and under the token the
    // instance's public key, auth secret and private key (base64url), then the instance.
    private static final String INSTANCE = "instance/";

    private UnifiedPush() {}

    public static List<String> getDistributors(Context context) {
        List<String> distributors = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(new Intent(REGISTER), 0)) {
            distributors.add(info.activityInfo.packageName);
        }
        return distributors;
    }

    public static void saveDistributor(Context context, String distributor) {
        store(context).edit().putString(DISTRIBUTOR, distributor).apply();
    }

    /**
     * Gives true only when the saved distributor is still installed; this stub never falls back to
     * a default distributor, which the library's method tries.
     */
    public static void tryUseCurrentOrDefaultDistributor(Context context, Function1<Boolean, Unit> callback) {
        callback.invoke(getDistributors(context).contains(store(context).getString(DISTRIBUTOR, null)));
    }

    public static void tryPickDistributor(Context context, Function1<Boolean, Unit> callback) {
        String[] distributors = getDistributors(context).toArray(new String[0]);
        new Handler(Looper.getMainLooper()).post(() -> new AlertDialog.Builder(context)
            .setItems(distributors, (dialog, which) -> {
                saveDistributor(context, distributors[which]);
                callback.invoke(true);
            })
            .setOnCancelListener(dialog -> callback.invoke(false))
            .show());
    }

    public static void register(Context context, String instance, String messageForDistributor, String vapid)
            throws GeneralSecurityException {
        EllipticCurves.pointDecode(CurveType.NIST_P256, PointFormatType.UNCOMPRESSED, decode(vapid));
        SharedPreferences store = store(context);
        String token = store.getString(INSTANCE + instance, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            KeyPair keys = EllipticCurves.generateKeyPair(CurveType.NIST_P256);
            byte[] p256dh = EllipticCurves.pointEncode(CurveType.NIST_P256, PointFormatType.UNCOMPRESSED,
                ((ECPublicKey) keys.getPublic()).getW());
            byte[] secret = ((ECPrivateKey) keys.getPrivate()).getS().toByteArray();
            store.edit()
                .putString(INSTANCE + instance, token)
                .putString(token, encode(p256dh) + " " + encode(Random.randBytes(16)) + " " + encode(secret) + " " + instance)
                .apply();
        }
        context.sendBroadcast(distributorIntent(context, REGISTER, token)
            .putExtra("message", messageForDistributor)
            .putExtra("vapid", vapid));
    }

    public static void unregister(Context context, String instance) {
        String token = store(context).getString(INSTANCE + instance, null);
        if (token != null) {
            context.sendBroadcast(distributorIntent(context, UNREGISTER, token));
            forget(context, token);
        }
    }

    private static Intent distributorIntent(Context context, String action, String token) {
        return new Intent(action)
            .setPackage(store(context).getString(DISTRIBUTOR, null))
            .putExtra("token", token)
            .putExtra("application", context.getPackageName());
    }

    /** The token's public key, auth secret, private key and instance, or null. */
    static String[] registration(Context context, String token) {
        String registration = store(context).getString(token, null);
        return registration == null ? null : registration.split(" ", 4);
    }

    static void forget(Context context, String token) {
        store(context).edit().remove(INSTANCE + registration(context, token)[3]).remove(token).apply();
    }

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("unifiedpush_connector", Context.MODE_PRIVATE);
    }

    static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    static byte[] decode(String text) {
        return Base64.decode(text, Base64.URL_SAFE);
    }
}
