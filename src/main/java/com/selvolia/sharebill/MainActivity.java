package com.selvolia.sharebill;

import android.content.Intent;
import android.media.MediaDrm;
import android.os.Bundle;
import android.provider.Settings;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.UUID;

import kotlin.jvm.functions.Function1;

import ads.NativeAdsManagerLanguageOne;

import app.nativead.NativeAdsManager;
import app.nativead.NativeAdsManagerIntroOne;
import app.nativead.NativeAdsManagerIntroTwo;
import app.nativead.NativeAdsManagerItemListActivities;
import app.nativead.NativeAdsManagerItemListGroup;
import app.nativead.NativeAdsManagerLanguageTwo;
import app.nativead.NativeAdsManagerSmall;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import kotlin.collections.ArraysKt;

public final class MainActivity extends FlutterActivity {
    private static FlutterEngine cachedEngine;

    public static final Companion Companion = new Companion(null);

    private static String adUnitId = "ca-app-pub-3940256099942544/2247696110";
    private static String closeType = "medium";
    private NativeAdsManagerIntroOne adsManagerIntroOne;
    private NativeAdsManagerIntroTwo adsManagerIntroTwo;
    private NativeAdsManagerLanguageOne adsManagerLanguageOne;
    private NativeAdsManagerLanguageTwo adsManagerLanguageTwo;
    private NativeAdsManagerSmall adsManagerSmall;

    private NativeAdsManagerItemListGroup adsManagerItemListGroup;

    private NativeAdsManagerItemListActivities adsManagerItemListActivities;


    private NativeAdsManager adsManagerIntroFull;

    /**
     * Dispatches calls arriving on the "split_bill" channel. Method names other than the two
     * handled here return without answering the result.
     */
    private static final void handleMethodCall(MainActivity theReceiver, MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String method = call.method;
        if (Intrinsics.areEqual(method, "getUniqueDeviceId")) {
            try {
                // Any failure is answered with null rather than an error, so the Dart side must
                // treat null as "no id".
                String deviceUniqueId = theReceiver.getDeviceUniqueId();
                // When the DRM id cannot be read, the Settings.Secure "android_id" string is
                // returned instead.
                result.success(deviceUniqueId == null ? Settings.Secure.getString(theReceiver.getContentResolver(), "android_id") : deviceUniqueId);

            } catch (Exception exception) {
                result.success(null);
            }
        } else {
            if (!Intrinsics.areEqual(method, "openMyActivity")) {
                return;
            }

            // A missing "nativeId" ends the call with no reply and nothing changed.
            String stringExtra = (String) call.argument("nativeId");
            if (stringExtra == null) {
                return;
            }
            // This is stored before "typeClose" is checked, so a call that lacks only "typeClose"
            // still replaces adUnitId.
            adUnitId = stringExtra;
            String nameNative = (String) call.argument("typeClose");
            if (nameNative == null) {
                return;
            }
            closeType = nameNative;
            // Both values are static, so they outlive this activity instance and are read back
            // through the static getters.
            theReceiver.startActivity(new Intent(theReceiver, Main2Activity.class));
            result.success(null);

        }

    }

    public static final FlutterEngine getCachedEngine() {
        return cachedEngine;
    }

    public static final String getAdUnitId() {
        return adUnitId;
    }

    public static final String getCloseType() {
        return closeType;
    }

    private final int getSystemUiFlags() {
        return 4866; // SYSTEM_UI_FLAG_IMMERSIVE_STICKY | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    /**
     * Reads the "deviceUniqueId" property of the MediaDrm scheme with this UUID. Returns null on
     * any failure, including devices that do not support the scheme.
     */
    private final String getDeviceUniqueId() {
        String result = null;
        UUID widevineUuid = new UUID(-1301668207276963122L, -6645017420763422227L);
        try {
            MediaDrm md = new MediaDrm(widevineUuid);
            byte[] id = md.getPropertyByteArray("deviceUniqueId");
            Intrinsics.checkNotNullExpressionValue(id, "getPropertyByteArray(...)");
            // A limit of -1 means no truncation, so "..." is never appended. For example, bytes
            // {0x0A, 0xFF} become "0A:FF".
            result = ArraysKt.joinToString(id, ":", "", "", -1, "...", (Function1<? super Byte, ? extends CharSequence>) MainActivity::toHexByte);
        } catch (Exception unused) {
        }
        return result;
    }


    /**
     * Always returns two upper-case hex digits per byte. Negative bytes are formatted unsigned, so
     * (byte) -1 gives "FF" and 10 gives "0A".
     */
    private static final CharSequence toHexByte(byte b) {
        StringCompanionObject stringCompanionObject = StringCompanionObject.INSTANCE;
        String format = String.format("%02X", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        return format;
    }

    /**
     * Bit 2 is SYSTEM_UI_FLAG_HIDE_NAVIGATION. When it is clear, the navigation bar has been
     * shown, so the immersive flags are applied again. While it is still set, nothing is changed.
     */
    private static final void applySystemUiFlags(MainActivity theReceiver, int visibility) {
        if ((visibility & 2) == 0) {
            theReceiver.getWindow().getDecorView().setSystemUiVisibility(theReceiver.getSystemUiFlags());
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // super runs first so the engine's own plugins are registered before the ad managers
        // attach to it.
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        super.configureFlutterEngine(flutterEngine);
        adsManagerIntroOne = new NativeAdsManagerIntroOne(MainActivity.this);
        NativeAdsManagerIntroOne nativeAdsManagerIntroOne = adsManagerIntroOne;
        if (nativeAdsManagerIntroOne == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adsManagerIntroOne");
            nativeAdsManagerIntroOne = null;
        }
        nativeAdsManagerIntroOne.attachToEngine(flutterEngine, nativeAdsManagerIntroOne);
        adsManagerIntroTwo = new NativeAdsManagerIntroTwo(MainActivity.this);
        NativeAdsManagerIntroTwo nativeAdsManagerIntroTwo = adsManagerIntroTwo;
        if (nativeAdsManagerIntroTwo == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adsManagerIntroTwo");
            nativeAdsManagerIntroTwo = null;
        }
        nativeAdsManagerIntroTwo.attachToEngine(flutterEngine, nativeAdsManagerIntroTwo);
        adsManagerLanguageOne = new NativeAdsManagerLanguageOne(MainActivity.this);
        NativeAdsManagerLanguageOne nativeAdsManagerLanguageOne = adsManagerLanguageOne;
        if (nativeAdsManagerLanguageOne == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adsManagerLanguageOne");
            nativeAdsManagerLanguageOne = null;
        }
        nativeAdsManagerLanguageOne.attachToEngine(flutterEngine, nativeAdsManagerLanguageOne);
        adsManagerLanguageTwo = new NativeAdsManagerLanguageTwo(MainActivity.this);
        NativeAdsManagerLanguageTwo nativeAdsManagerLanguageTwo = adsManagerLanguageTwo;
        if (nativeAdsManagerLanguageTwo == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adsManagerLanguageTwo");
            nativeAdsManagerLanguageTwo = null;
        }
        // This manager exposes register/unregister rather than attachToEngine/detachFromEngine.
        nativeAdsManagerLanguageTwo.register(flutterEngine, nativeAdsManagerLanguageTwo);
        adsManagerSmall = new NativeAdsManagerSmall(MainActivity.this);
        NativeAdsManagerSmall nativeAdsManagerSmall = adsManagerSmall;
        if (nativeAdsManagerSmall == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adsManagerSmall");
            nativeAdsManagerSmall = null;
        }
        nativeAdsManagerSmall.attachToEngine(flutterEngine, nativeAdsManagerSmall);
        adsManagerItemListGroup = new NativeAdsManagerItemListGroup(MainActivity.this);
        NativeAdsManagerItemListGroup nativeAdsManagerItemListGroup = adsManagerItemListGroup;
        if (nativeAdsManagerItemListGroup == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adsManagerItemListGroup");
            nativeAdsManagerItemListGroup = null;
        }
        nativeAdsManagerItemListGroup.attachToEngine(flutterEngine, nativeAdsManagerItemListGroup);
        adsManagerItemListActivities = new NativeAdsManagerItemListActivities(MainActivity.this);
        NativeAdsManagerItemListActivities nativeAdsManagerItemListActivities = adsManagerItemListActivities;
        if (nativeAdsManagerItemListActivities == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adsManagerItemListActivities");
            nativeAdsManagerItemListActivities = null;
        }
        nativeAdsManagerItemListActivities.attachToEngine(flutterEngine, nativeAdsManagerItemListActivities);
        adsManagerIntroFull = new NativeAdsManager(MainActivity.this);
        NativeAdsManager nativeAdsManager = adsManagerIntroFull;
        if (nativeAdsManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adsManagerIntroFull");
            nativeAdsManager = null;
        }
        nativeAdsManager.attach(flutterEngine, nativeAdsManager);
        // Cached only after every manager is attached, so code reading the cached engine sees them
        // all registered.
        cachedEngine = flutterEngine;

        // The channel name must match the name used on the Dart side. Incoming calls are routed to
        // handleMethodCall with this activity.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "split_bill").setMethodCallHandler((call, result) -> handleMethodCall(MainActivity.this, call, result));
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        // Every manager is detached before super.cleanUpFlutterEngine tears the engine down. Each
        // pairs with its attach call in configureFlutterEngine.
        NativeAdsManagerIntroOne nativeAdsManagerIntroOne = adsManagerIntroOne;
        NativeAdsManager nativeAdsManager = null;
        if (nativeAdsManagerIntroOne == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adsManagerIntroOne");
            nativeAdsManagerIntroOne = null;
        }
        nativeAdsManagerIntroOne.detachFromEngine(flutterEngine);
        NativeAdsManagerIntroTwo nativeAdsManagerIntroTwo = adsManagerIntroTwo;
        if (nativeAdsManagerIntroTwo == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adsManagerIntroTwo");
            nativeAdsManagerIntroTwo = null;
        }
        nativeAdsManagerIntroTwo.detachFromEngine(flutterEngine);
        NativeAdsManagerLanguageOne nativeAdsManagerLanguageOne = adsManagerLanguageOne;
        if (nativeAdsManagerLanguageOne == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adsManagerLanguageOne");
            nativeAdsManagerLanguageOne = null;
        }
        nativeAdsManagerLanguageOne.detachFromEngine(flutterEngine);
        NativeAdsManagerLanguageTwo nativeAdsManagerLanguageTwo = adsManagerLanguageTwo;
        if (nativeAdsManagerLanguageTwo == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adsManagerLanguageTwo");
            nativeAdsManagerLanguageTwo = null;
        }
        nativeAdsManagerLanguageTwo.unregister(flutterEngine);
        NativeAdsManagerSmall nativeAdsManagerSmall = adsManagerSmall;
        if (nativeAdsManagerSmall == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adsManagerSmall");
            nativeAdsManagerSmall = null;
        }
        nativeAdsManagerSmall.unregisterFactory(flutterEngine);
        NativeAdsManagerItemListGroup nativeAdsManagerItemListGroup = adsManagerItemListGroup;
        if (nativeAdsManagerItemListGroup == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adsManagerItemListGroup");
            nativeAdsManagerItemListGroup = null;
        }
        nativeAdsManagerItemListGroup.detachFromEngine(flutterEngine);
        NativeAdsManagerItemListActivities nativeAdsManagerItemListActivities = adsManagerItemListActivities;
        if (nativeAdsManagerItemListActivities == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adsManagerItemListActivities");
            nativeAdsManagerItemListActivities = null;
        }
        nativeAdsManagerItemListActivities.detachFromEngine(flutterEngine);
        NativeAdsManager introFullManager = adsManagerIntroFull;
        if (introFullManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adsManagerIntroFull");
        } else {
            nativeAdsManager = introFullManager;
        }
        nativeAdsManager.detach(flutterEngine);
        super.cleanUpFlutterEngine(flutterEngine);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-hides the navigation bar whenever the system reveals it, for example after a swipe.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> applySystemUiFlags(MainActivity.this, visibility));

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system can drop the flags while the window is unfocused, so they are reapplied each
        // time focus returns.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(getSystemUiFlags());
        }
    }

    /**
     * Static access to the shared engine and to the values set by "openMyActivity".
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        public final FlutterEngine getCachedEngine() {
            return MainActivity.getCachedEngine();
        }

        public final String getAdUnitId() {
            return MainActivity.getAdUnitId();
        }

        public final String getCloseType() {
            return MainActivity.getCloseType();
        }
    }
}
