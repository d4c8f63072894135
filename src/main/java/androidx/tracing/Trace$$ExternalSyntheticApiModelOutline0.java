/*
 * Static helpers that each forward one call to a platform or library method on the object passed
 * in, returning its result unchanged. They cover registering a broadcast receiver with flags,
 * asking for runtime permissions, reading and setting focus-related app bar properties, and saving
 * styleable attribute data for two view types. No state is held, so the calls need no particular
 * order.
 */
package androidx.tracing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewOutlineProvider;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.brirofen.powersentry.pro.MainActivity;
import com.google.android.material.appbar.AppBarLayout;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * The int goes to registerReceiver as its flags argument; the returned Intent is the matching
     * sticky broadcast, or null if there is none.
     */
    public static /* bridge */ /* synthetic */ Intent m(MainActivity mainActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return mainActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* bridge */ /* synthetic */ ViewOutlineProvider m(AppBarLayout appBarLayout) {
        return appBarLayout.getOutlineProvider();
    }

    /**
     * The arguments keep their order, so i and i2 are the default style attribute and default
     * style resource.
     */
    public static /* bridge */ /* synthetic */ void m(RecyclerView recyclerView, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i, int i2) {
        recyclerView.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, i2);
    }

    public static /* bridge */ /* synthetic */ void m(ViewPager2 viewPager2, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i, int i2) {
        viewPager2.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, i2);
    }

    /**
     * The permission result comes back through the activity's onRequestPermissionsResult callback,
     * tagged with i as the request code.
     */
    public static /* bridge */ /* synthetic */ void m(MainActivity mainActivity, String[] strArr, int i) {
        mainActivity.requestPermissions(strArr, i);
    }

    public static /* bridge */ /* synthetic */ void m(AppBarLayout appBarLayout, boolean z) {
        appBarLayout.setKeyboardNavigationCluster(z);
    }

    /**
     * The name differs from m because its parameter list is identical to m(AppBarLayout, boolean),
     * so the two cannot share a name as overloads.
     */
    public static /* bridge */ /* synthetic */ void m$1(AppBarLayout appBarLayout, boolean z) {
        appBarLayout.setTouchscreenBlocksFocus(z);
    }
}
